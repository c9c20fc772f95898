// Stand-in for the platform's com.inet.shared.servlet.ServletUtils, written from its callers in this tree.
package com.inet.shared.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.http.utils.MimeTypes;
import com.inet.plugin.fs.ResourceFile;

/**
 * Sending files and data as HTTP responses.
 */
public class ServletUtils {

    /**
     * Answers with 404 Not Found.
     * @param req the request
     * @param res the response
     * @throws IOException if sending fails
     */
    public static void sendFileNotExist( HttpServletRequest req, HttpServletResponse res ) throws IOException {
        res.sendError( HttpServletResponse.SC_NOT_FOUND );
    }

    /**
     * Sends a file, or 404 if it does not exist.
     * @param file the file, can be null
     * @param req the request
     * @param res the response
     * @throws IOException if sending fails
     */
    public static void sendStaticContent( File file, HttpServletRequest req, HttpServletResponse res ) throws IOException {
        if( file == null || !file.isFile() ) {
            sendFileNotExist( req, res );
            return;
        }
        try( InputStream in = new FileInputStream( file ) ) {
            sendStaticContent( contentType( req, file.getName() ), file.lastModified(), file.length(), in, req, res );
        }
    }

    /**
     * Sends a file of a plug-in, or 404 if it does not exist.
     * @param file the file, can be null
     * @param req the request
     * @param res the response
     * @throws IOException if sending fails
     */
    public static void sendStaticContent( ResourceFile file, HttpServletRequest req, HttpServletResponse res ) throws IOException {
        if( file == null || !file.exists() ) {
            sendFileNotExist( req, res );
            return;
        }
        try( InputStream in = file.getInputStream() ) {
            sendStaticContent( contentType( req, file.getName() ), file.lastModified(), file.length(), in, req, res );
        }
    }

    /**
     * Sends content with its type and time; answers 304 Not Modified if the client has it since then.
     * @param contentType the content type
     * @param lastModified the time of the last change in milliseconds
     * @param length the length in bytes, 0 or less if unknown
     * @param in the content; not closed
     * @param req the request
     * @param res the response
     * @throws IOException if sending fails
     */
    public static void sendStaticContent( String contentType, long lastModified, long length, InputStream in, HttpServletRequest req, HttpServletResponse res ) throws IOException {
        long since = -1;
        try {
            since = req.getDateHeader( "If-Modified-Since" );
        } catch( IllegalArgumentException e ) {
            // not a date, send the content
        }
        if( since >= 0 && lastModified / 1000 <= since / 1000 ) {
            res.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
            return;
        }
        res.setContentType( contentType );
        res.setDateHeader( "Last-Modified", lastModified );
        if( length > 0 ) {
            res.setContentLengthLong( length );
        }
        sendBinaryData( in, res.getOutputStream() );
    }

    /**
     * Copies the data to the output; the input is not closed.
     * @param in the data
     * @param out the output
     * @throws IOException if reading or writing fails
     */
    public static void sendBinaryData( InputStream in, OutputStream out ) throws IOException {
        in.transferTo( out );
        out.flush();
    }

    private static String contentType( HttpServletRequest req, String name ) {
        String type = req.getServletContext() == null ? null : req.getServletContext().getMimeType( name );
        if( type == null ) {
            type = MimeTypes.getMimeType( name );
        }
        return type == null ? "application/octet-stream" : type;
    }
}
