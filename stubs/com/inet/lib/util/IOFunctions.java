// Stand-in for the platform's com.inet.lib.util.IOFunctions, written from its callers in this tree.
package com.inet.lib.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Stream and file helpers.
 */
public class IOFunctions {

    /**
     * Copies the stream to its end into the output. Neither stream is closed.
     * @param input the source
     * @param output the target
     * @throws IOException if reading or writing fails
     */
    public static void copyData( InputStream input, OutputStream output ) throws IOException {
        input.transferTo( output );
    }

    /**
     * Reads the stream to its end. The stream is not closed.
     * @param input the stream
     * @return the bytes read
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( InputStream input ) throws IOException {
        return input.readAllBytes();
    }

    /**
     * Reads the stream to its end as text. The stream is not closed.
     * @param input the stream
     * @param charset the encoding of the text
     * @return the text
     * @throws IOException if reading fails
     */
    public static String readString( InputStream input, Charset charset ) throws IOException {
        return new String( input.readAllBytes(), charset );
    }

    /**
     * Reads the whole content of a URL.
     * @param url the URL
     * @return the bytes
     * @throws IOException if reading fails
     */
    public static byte[] getFileBuffer( URL url ) throws IOException {
        try( InputStream input = url.openStream() ) {
            return input.readAllBytes();
        }
    }

    /**
     * Deletes the directory with everything in it, or the file.
     * @param dir the directory
     * @return true if it is gone
     */
    public static boolean deleteDir( File dir ) {
        File[] children = dir.listFiles();
        if( children != null ) {
            for( File child : children ) {
                deleteDir( child );
            }
        }
        return dir.delete() || !dir.exists();
    }

    /**
     * Whether a relative path could leave the folder it is resolved against: an absolute path, a drive
     * letter or a ".." segment.
     * @param path the path
     * @return true if the path is not safe
     */
    public static boolean isPathTraversal( String path ) {
        if( path == null ) {
            return false;
        }
        String p = path.replace( '\\', '/' );
        if( p.startsWith( "/" ) || (p.length() > 1 && p.charAt( 1 ) == ':') ) {
            return true;
        }
        for( String segment : p.split( "/" ) ) {
            if( segment.equals( ".." ) ) {
                return true;
            }
        }
        return false;
    }
}
