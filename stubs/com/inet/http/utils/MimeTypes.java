// Stand-in for the platform's com.inet.http.utils.MimeTypes, written from its callers in this tree.
package com.inet.http.utils;

import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the MIME type of a file from its name.
 */
public class MimeTypes
{
    private static final Map<String, String> EXTRA = Map.of( "svg", "image/svg+xml", "ico", "image/x-icon", "webp", "image/webp", "css", "text/css", "js",
                                                             "application/javascript", "json", "application/json", "pdf", "application/pdf", "zip",
                                                             "application/zip" );

    /**
     * @param fileName a file name or path
     * @return the MIME type or null if unknown
     */
    public static String getMimeType( String fileName )
    {
        if( fileName == null ) {
            return null;
        }
        String type = URLConnection.guessContentTypeFromName( fileName );
        if( type != null ) {
            return type;
        }
        int dot = fileName.lastIndexOf( '.' );
        return dot < 0 ? null : EXTRA.get( fileName.substring( dot + 1 ).toLowerCase( Locale.ROOT ) );
    }
}
