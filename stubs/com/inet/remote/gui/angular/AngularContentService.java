// Stand-in for the platform's com.inet.remote.gui.angular.AngularContentService, written from its callers in this tree.
package com.inet.remote.gui.angular;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.http.utils.MimeTypes;

/**
 * Serves static content from the class path.
 */
public class AngularContentService
{
    /**
     * Sends the content of a resource.
     * @param req the request
     * @param resp the response
     * @param resource the resource, null gives 404
     * @param mimeType the content type; null or empty to take it from the resource name
     * @param allowCaching true to let the client cache the content for a day
     * @throws IOException if reading or writing fails
     */
    public static void serveStaticContent( HttpServletRequest req, HttpServletResponse resp, URL resource, String mimeType, boolean allowCaching )
        throws IOException
    {
        if( resource == null ) {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        URLConnection connection = resource.openConnection();
        long lastModified = connection.getLastModified();
        if( lastModified > 0 ) {
            long since = req.getDateHeader( "If-Modified-Since" );
            if( since >= 0 && lastModified / 1000 <= since / 1000 ) {
                resp.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
                return;
            }
            resp.setDateHeader( "Last-Modified", lastModified );
        }
        if( mimeType == null || mimeType.isEmpty() ) {
            mimeType = MimeTypes.getMimeType( resource.getPath() );
        }
        if( mimeType != null ) {
            resp.setContentType( mimeType );
        }
        resp.setHeader( "Cache-Control", allowCaching ? "max-age=86400" : "no-cache" );
        try( InputStream in = connection.getInputStream() ) {
            OutputStream out = resp.getOutputStream();
            in.transferTo( out );
            out.flush();
        }
    }
}
