package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.shared.http.upload.AttachmentType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds uploaded files as attachments, and turns the images of an HTML text that lie elsewhere (http/https URLs and
 * data URLs) into embedded attachments of the owner, so that the text no longer depends on other servers.
 */
public class ExternalImageAttachmentAdder
{
    /**
     * Group 1 is everything up to and including "src=", so a rewrite keeps the tag's other
     * attributes. Group 3 holds a double-quoted value and group 4 a single-quoted one. An unquoted
     * src never matches and is left as it is.
     */
    private static final Pattern IMG_SRC    = Pattern.compile( "(<img\\b[^>]*?\\bsrc\\s*=\\s*)(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE );

    /**
     * Only base64 data URLs of an image type match. Group 1 is the MIME type, parameters such as
     * ";charset=x" are skipped, and group 3 is the payload. DOTALL lets the payload span line
     * breaks.
     */
    private static final Pattern DATA_URL   = Pattern.compile( "data:(image/[\\w.+-]+)(;[^,;]*)*;base64,(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

    private static final int     TIMEOUT    = 10000;

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes.
     */
    private static final int     MAX_LENGTH = 20 * 1024 * 1024;

    private final AttachmentService service;

    /**
     * Creates the adder.
     * @param service the service that stores the attachments
     */
    public ExternalImageAttachmentAdder( AttachmentService service )
    {
        this.service = service;
    }

    /**
     * Stores a file as attachment of the owner. If the owner's step already has a file of that name, the new one gets a
     * free name ("name_1.ext", ...). Embedded images ({@link AttachmentType#EmbeddedImage}) are marked as embedded.
     * @param type the type of the owner
     * @param ownerId the id of the owner
     * @param stepId the id of the step or -1
     * @param data the file
     * @return the description of the stored attachment
     * @throws IOException if the content can not be read or stored
     * @throws SQLException if the database fails
     */
    public AttachmentDescription addAttachment( AttachmentOwnerType type, int ownerId, int stepId, LargeContent data ) throws IOException, SQLException
    {
        // A last-modified time of zero or below counts as unknown and becomes the current time.
        long lastModified = data.getLastModified() > 0 ? data.getLastModified() : System.currentTimeMillis();
        try( InputStream in = data.getContent() )
        {
            // The stream is closed by the try block even if storing fails.
            return add( type, ownerId, stepId, data.getName(), in, lastModified, data.getContentType() == AttachmentType.EmbeddedImage );
        }
    }

    /**
     * Stores every image of the HTML whose source is an http/https URL or a data URL as embedded attachment of the owner
     * and points the image to it. An image that can not be loaded keeps its source.
     * @param type the type of the owner
     * @param ownerId the id of the owner
     * @param stepId the id of the step or -1
     * @param html the HTML text
     * @return the changed HTML, or null if no image was converted
     * @throws IOException if an image can not be stored
     * @throws SQLException if the database fails
     */
    public String convertExternalImagesToAttachments( AttachmentOwnerType type, int ownerId, int stepId, String html ) throws IOException, SQLException
    {
        if( html == null )
        {
            return null;
        }
        Map<String, String> converted = new HashMap<>();
        Matcher matcher = IMG_SRC.matcher( html );
        StringBuilder result = new StringBuilder();
        boolean changed = false;
        while( matcher.find() )
        {
            // Exactly one of groups 3 and 4 is set, depending on the quote style.
            String src = matcher.group( 3 ) != null ? matcher.group( 3 ) : matcher.group( 4 );
            // The cache is keyed by the untrimmed source, so a repeated image is stored only once.
            // A source that failed is not cached and is tried again at each occurrence.
            String path = converted.get( src );
            if( path == null )
            {
                path = convert( type, ownerId, stepId, src.trim() );
                if( path != null )
                {
                    converted.put( src, path );
                }
            }
            if( path == null )
            {
                // quoteReplacement keeps '$' and '\' in the HTML from being read as group
                // references.
                matcher.appendReplacement( result, Matcher.quoteReplacement( matcher.group() ) );
            }
            else
            {
                // The new value is always double-quoted. The path holds only unreserved
                // characters, '%', '/', '-' and digits, so it needs no escaping.
                matcher.appendReplacement( result, Matcher.quoteReplacement( matcher.group( 1 ) + "\"" + path + "\"" ) );
                changed = true;
            }
        }
        matcher.appendTail( result );
        // Null tells the caller that nothing needs saving.
        return changed ? result.toString() : null;
    }

    /**
     * Stores one image source.
     * @return the RESTful path of the new attachment, or null if the source is not external or can not be loaded
     */
    private String convert( AttachmentOwnerType type, int ownerId, int stepId, String src ) throws IOException, SQLException
    {
        Matcher data = DATA_URL.matcher( src );
        if( data.matches() )
        {
            byte[] bytes;
            try
            {
                // The MIME decoder skips line breaks and other characters outside the base64
                // alphabet inside the payload.
                bytes = Base64.getMimeDecoder().decode( data.group( 3 ) );
            }
            catch( IllegalArgumentException e )
            {
                AttachmentsServerPlugin.LOGGER.warn( "Invalid data URL of an image: " + e.getMessage() );
                return null;
            }
            // For example, "image/svg+xml" gives "image.svg".
            String name = "image." + extension( data.group( 1 ) );
            return add( type, ownerId, stepId, name, new ByteArrayInputStream( bytes ), System.currentTimeMillis(), true ).getRESTfulFilePath();
        }
        String lower = src.toLowerCase( Locale.ROOT );
        if( !lower.startsWith( "http://" ) && !lower.startsWith( "https://" ) )
        {
            return null;
        }
        byte[] bytes;
        String contentType;
        URL url;
        try
        {
            // Inside an HTML attribute '&' is written "&amp;"; only this entity is turned back.
            url = new URL( src.replace( "&amp;", "&" ) );
            // Every resolved address must be public; a single internal one rejects the whole
            // source.
            for( InetAddress address : InetAddress.getAllByName( url.getHost() ) )
            {
                if( isInternal( address ) )
                {
                    AttachmentsServerPlugin.LOGGER.warn( "External image not loaded (not a public address): " + src );
                    return null;
                }
            }
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // A redirect could lead to an address the check above never saw. A 3xx response
            // therefore fails the HTTP_OK test below.
            connection.setInstanceFollowRedirects( false );
            connection.setConnectTimeout( TIMEOUT );
            connection.setReadTimeout( TIMEOUT );
            try
            {
                contentType = connection.getContentType();
                if( connection.getResponseCode() != HttpURLConnection.HTTP_OK || contentType == null
                                || !contentType.toLowerCase( Locale.ROOT ).startsWith( "image/" ) )
                {
                    AttachmentsServerPlugin.LOGGER.warn( "External image not loaded (" + connection.getResponseCode() + ", " + contentType + "): " + src );
                    return null;
                }
                try( InputStream in = connection.getInputStream() )
                {
                    // Reading one byte more than allowed tells an oversized body apart from one of
                    // exactly MAX_LENGTH, without reading the rest.
                    bytes = in.readNBytes( MAX_LENGTH + 1 );
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch( IOException | ClassCastException | IllegalArgumentException e )
        {
            AttachmentsServerPlugin.LOGGER.warn( "External image not loaded: " + src + ": " + e );
            return null;
        }
        if( bytes.length > MAX_LENGTH )
        {
            AttachmentsServerPlugin.LOGGER.warn( "External image too large: " + src );
            return null;
        }
        // getPath excludes the query. For example, "/img/logo?x=1" served as "image/png" becomes
        // "logo.png".
        String name = url.getPath();
        name = name.substring( name.lastIndexOf( '/' ) + 1 );
        if( name.isEmpty() || name.indexOf( '.' ) < 0 )
        {
            // contentType is not null here, because the check above returned otherwise.
            // "image/png; q=1" yields "png".
            name = (name.isEmpty() ? "image" : name) + "." + extension( contentType.split( ";" )[0].trim() );
        }
        return add( type, ownerId, stepId, name, new ByteArrayInputStream( bytes ), System.currentTimeMillis(), true ).getRESTfulFilePath();
    }

    /**
     * @return true if the address belongs to the local machine or a private, link-local or multicast network
     */
    private static boolean isInternal( InetAddress address )
    {
        byte[] b = address.getAddress();
        // (b[0] & 0xfe) == 0xfc matches the IPv6 unique local range fc00::/7, which
        // isSiteLocalAddress does not cover.
        return address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                        || address.isMulticastAddress() || (address instanceof Inet6Address && (b[0] & 0xfe) == 0xfc);
    }

    /**
     * Stores an attachment under a free name.
     */
    private AttachmentDescription add( AttachmentOwnerType type, int ownerId, int stepId, String name, InputStream content, long lastModified,
                                       boolean embedded ) throws IOException, SQLException
    {
        String fileName;
        // The connection is held only for the name lookup and is closed before the content is
        // stored.
        try( Connection con = service.getConnection() )
        {
            fileName = service.getFreeFileName( con, type, ownerId, stepId, cleanFileName( name ) );
        }
        AttachmentKey key = new AttachmentKey( type, ownerId, stepId, fileName );
        service.storeAttachment( key, -1, content, lastModified, embedded );
        return new AttachmentDescription( key );
    }

    /**
     * @return the last part of a path, without control characters; "attachment" if nothing is left
     */
    private static String cleanFileName( String name )
    {
        if( name == null )
        {
            return "attachment";
        }
        // Only the part after the last '/' or '\' is kept. If there is neither, max(-1, -1) + 1 =
        // 0 keeps the whole name.
        name = name.substring( Math.max( name.lastIndexOf( '/' ), name.lastIndexOf( '\\' ) ) + 1 ).replaceAll( "[\\p{Cntrl}]", "" ).trim();
        // Longer names are cut to 200 characters. An extension of up to 20 characters, including
        // the dot, is kept: a 250-character "x...x.png" becomes 196 characters plus ".png". A
        // leading dot does not count as an extension.
        if( name.length() > 200 )
        {
            int dot = name.lastIndexOf( '.' );
            String extension = dot > 0 && name.length() - dot <= 20 ? name.substring( dot ) : "";
            name = name.substring( 0, 200 - extension.length() ) + extension;
        }
        // "." and ".." would name folders, so they also become "attachment".
        return name.isEmpty() || name.equals( "." ) || name.equals( ".." ) ? "attachment" : name;
    }

    /**
     * @return the file extension for an image MIME type, e.g. "png" for "image/png", "svg" for "image/svg+xml"
     */
    private static String extension( String mimeType )
    {
        // Without a '/', indexOf gives -1 and the whole string is used.
        String subType = mimeType.substring( mimeType.indexOf( '/' ) + 1 ).toLowerCase( Locale.ROOT );
        // A suffix such as "+xml" is dropped; a '+' at position 0 is kept.
        int plus = subType.indexOf( '+' );
        if( plus > 0 )
        {
            subType = subType.substring( 0, plus );
        }
        // "x-icon" becomes "icon".
        if( subType.startsWith( "x-" ) )
        {
            subType = subType.substring( 2 );
        }
        return subType.equals( "jpeg" ) ? "jpg" : subType;
    }
}
