/*
 * Maps a file extension to a MIME type string from a fixed table. The table is built on the first
 * call of getMimeTyp and kept in a static field for later calls. Extensions not in the table yield
 * application/x-unknown.
 */
package com.inet.helpdesk.core.utils;

import java.util.Hashtable;

/**
 * Ermittelung des MimeTyps
 * 
 */
public class MimeTypeUtilities
{

    private static Hashtable<String, String> fileMimeTyp = null;

    /**
     * @param extension
     * @return mime type
     */
    public static String getMimeTyp( String extension )
    {
        // The table is filled only when no earlier call has created it.
        if( fileMimeTyp == null )
        {
            loadMimeTyps();
        }
        // Lookup is exact and case-sensitive and expects the extension without a dot: pdf gives
        // application/pdf, while PDF or .pdf fall through to the default. A null extension makes
        // Hashtable throw NullPointerException.
        String retval = fileMimeTyp.get( extension );
        if( retval != null )
        {
            return retval;
        }
        return "application/x-unknown";
    }

    private static void loadMimeTyps()
    {
        // All keys are lower case. Several extensions share one type, such as doc, docx and dot
        // for application/doc, and jar is listed with the same value as the fallback.
        fileMimeTyp = new Hashtable<String, String>();
        fileMimeTyp.put( "bmp", "image/bmp" );
        fileMimeTyp.put( "c", "text/plain" );
        fileMimeTyp.put( "class", "application/octet-stream" );
        fileMimeTyp.put( "doc", "application/doc" );
        fileMimeTyp.put( "docx", "application/doc" );
        fileMimeTyp.put( "dot", "application/doc" );
        fileMimeTyp.put( "dot", "application/doc" );
        fileMimeTyp.put( "exe", "application/octet-stream" );
        fileMimeTyp.put( "gif", "image/gif" );
        fileMimeTyp.put( "gz", "application/gz" );
        fileMimeTyp.put( "html", "text/html" );
        fileMimeTyp.put( "htm", "text/html" );
        fileMimeTyp.put( "h", "text/plain" );
        fileMimeTyp.put( "ini", "application/ini" );
        fileMimeTyp.put( "inf", "application/inf" );
        fileMimeTyp.put( "jar", "application/x-unknown" );
        fileMimeTyp.put( "java", "application/java" );
        fileMimeTyp.put( "jpg", "image/jpeg" );
        fileMimeTyp.put( "jpeg", "image/jpeg" );
        fileMimeTyp.put( "log", "application/log" );
        fileMimeTyp.put( "mim", "application/mim" );
        fileMimeTyp.put( "pcx", "application/pcx" );
        fileMimeTyp.put( "pdf", "application/pdf" );
        fileMimeTyp.put( "png", "image/png" );
        fileMimeTyp.put( "ppt", "application/ppt" );
        fileMimeTyp.put( "properties", "text/plain" );
        fileMimeTyp.put( "rpt", "application/rpt" );
        fileMimeTyp.put( "rtf", "application/rtf" );
        fileMimeTyp.put( "sql", "text/plain" );
        fileMimeTyp.put( "tar", "application/x-tar" );
        fileMimeTyp.put( "tif", "image/tif" );
        fileMimeTyp.put( "tiff", "image/tiff" );
        fileMimeTyp.put( "txt", "text/plain" );
        fileMimeTyp.put( "vsd", "application/vsd" );
        fileMimeTyp.put( "xls", "application/xls" );
        fileMimeTyp.put( "xlsx", "application/xls" );
        fileMimeTyp.put( "xlt", "application/xls" );
        fileMimeTyp.put( "xml", "application/xml" );
        fileMimeTyp.put( "zip", "application/x-zip-compressed" );
    }
}
