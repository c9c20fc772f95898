package com.inet.helpdesk.plugins.attachments.shared;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

/**
 * Builds and reads the RESTful paths of attachments: "Attachments/&lt;sub context&gt;/&lt;owner id&gt;/&lt;step id&gt;/&lt;file
 * name&gt;", e.g. "Attachments/ticket/12/34/screen%20shot.png". HTML texts refer to their attachments with these paths.
 */
public class AttachmentFilePathBuilder
{
    /**
     * The first part of every RESTful attachment path.
     */
    public static final String PATH_PREFIX = "Attachments/";

    /**
     * Escapes use uppercase hex digits.
     */
    private static final char[] HEX         = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the path under which a client reaches the attachment. The file name is percent-encoded (UTF-8).
     * @param key the key of the attachment
     * @return the path, relative to the application
     */
    public static String getRestfulPathForClient( AttachmentKey key )
    {
        return PATH_PREFIX + key.getType().getAttachmentSubContext() + "/" + key.getOwnerId() + "/" + key.getStepId() + "/"
                        + encode( key.getFileName() );
    }

    /**
     * Reads the key from a RESTful path. Anything in front of "Attachments/" (e.g. "../" or a server URL), a query and a
     * trailing slash are ignored; percent-encoded characters of the file name are decoded.
     * @param path the path, e.g. "Attachments/autotext/7/-1/logo.png/"
     * @return the key, or null if the path is no attachment path
     */
    public static AttachmentKey convertRestfulPathToKey( String path )
    {
        if( path == null )
        {
            return null;
        }
        // indexOf returns -1 when "/Attachments/" is absent, and -1 + 1 = 0. For
        // "../Attachments/ticket/1/2/a.png", start is 3.
        int start = path.startsWith( PATH_PREFIX ) ? 0 : path.indexOf( "/" + PATH_PREFIX ) + 1;
        if( start == 0 && !path.startsWith( PATH_PREFIX ) )
        {
            // neither at the start nor after a slash
            return null;
        }
        String rest = path.substring( start + PATH_PREFIX.length() );
        // The query is cut before the trailing slash is checked, so "a.png/?x" keeps its slash and
        // is rejected.
        int query = rest.indexOf( '?' );
        if( query >= 0 )
        {
            rest = rest.substring( 0, query );
        }
        if( rest.endsWith( "/" ) )
        {
            rest = rest.substring( 0, rest.length() - 1 );
        }
        // With limit 4, any further slashes stay in the fourth part, and such a path is rejected
        // below.
        String[] parts = rest.split( "/", 4 );
        if( parts.length != 4 || parts[3].isEmpty() || parts[3].contains( "/" ) )
        {
            return null;
        }
        AttachmentOwnerType type = AttachmentOwnerType.getTypeForSubContext( parts[0] );
        if( type == null )
        {
            return null;
        }
        try
        {
            // "-1" parses as the step id for none. Ids that are not numbers, or that overflow int,
            // give null.
            return new AttachmentKey( type, Integer.parseInt( parts[1] ), Integer.parseInt( parts[2] ), decode( parts[3] ) );
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

    /**
     * Percent-encodes every byte of the UTF-8 form except the unreserved characters of RFC 3986.
     */
    private static String encode( String name )
    {
        StringBuilder builder = new StringBuilder();
        for( byte b : name.getBytes( StandardCharsets.UTF_8 ) )
        {
            // Bytes are signed, so & 0xFF is needed to get 0-255. "ü" is written as "%C3%BC".
            char c = (char)(b & 0xFF);
            if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~' )
            {
                builder.append( c );
            }
            else
            {
                builder.append( '%' ).append( HEX[c >> 4] ).append( HEX[c & 0xF] );
            }
        }
        return builder.toString();
    }

    /**
     * Decodes the %XX sequences (UTF-8); a '%' without two hex digits and '+' stay as they are.
     */
    private static String decode( String name )
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for( int i = 0; i < name.length(); )
        {
            char c = name.charAt( i );
            // Decoded bytes are collected and read as UTF-8 only at the end, so a multi-byte
            // escape sequence is decoded as a whole.
            if( c == '%' && i + 2 < name.length() && Character.digit( name.charAt( i + 1 ), 16 ) >= 0
                            && Character.digit( name.charAt( i + 2 ), 16 ) >= 0 )
            {
                bytes.write( Character.digit( name.charAt( i + 1 ), 16 ) * 16 + Character.digit( name.charAt( i + 2 ), 16 ) );
                i += 3;
            }
            else
            {
                // A lone '%' is copied as it is. Otherwise a whole code point is taken, so a
                // surrogate pair is never split.
                int end = c == '%' ? i + 1 : i + Character.charCount( name.codePointAt( i ) );
                byte[] raw = name.substring( i, end ).getBytes( StandardCharsets.UTF_8 );
                bytes.write( raw, 0, raw.length );
                i = end;
            }
        }
        // Byte sequences that are not valid UTF-8 turn into replacement characters.
        return new String( bytes.toByteArray(), StandardCharsets.UTF_8 );
    }
}
