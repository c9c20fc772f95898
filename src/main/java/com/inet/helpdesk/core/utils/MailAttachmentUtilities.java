package com.inet.helpdesk.core.utils;

import com.inet.helpdesk.core.HDLogger;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;

/**
 * Utilities methods for mail attachments
 * 
 */
public class MailAttachmentUtilities
{
    /** separates the header from the content of a part **/
    private static final String HEADER_END = "\r\n\r\n";

    private static final String BOUNDARY = "boundary=";

    private static final String FILE_SEPARATOR = System.getProperty( "file.separator", "//" );

    /**
     * tests an attachment name against a pattern
     * 
     * @param theName The file name
     * @param patternString The pattern to compare with the filename; can contain '*' as a wildcard
     * @return true if this works
     */
    public static boolean testAttachmentName( String theName, String patternString )
    {
        // A null or empty pattern never matches.
        if( patternString == null || patternString.length() == 0 )
        {
            // Unsinnige Werte einfach mal ignorieren!
            return false;
        }
        int thePosition;

        // Only the first '*' is a wildcard; any further '*' is taken literally.
        if( (thePosition = patternString.indexOf( '*' )) > -1 )
        {
            // test if '*' is at beginning or end
            if( thePosition == (0) )
            {
                return theName.endsWith( patternString.substring( 1 ) );
            }
            if( thePosition == patternString.length() - 1 )
            {
                return theName.startsWith( patternString.substring( 0, patternString.length() - 1 ) );
            }
            String prefix = patternString.substring( 0, thePosition );
            String suffix = patternString.substring( thePosition + 1 );

            // The indexOf check stops prefix and suffix from overlapping: "ab*ba" does not match
            // "aba".
            return theName.startsWith( prefix ) && theName.indexOf( suffix, prefix.length() ) > -1 &&
                theName.endsWith( suffix );

        } // no wildcard, only match whole string the easy way
        // Without a wildcard the match is exact and case-sensitive.
        return patternString.equals( theName );
    }

    /**
     * @param part
     * @return content type of part
     */
    public static String getContentType( Part part )
    {
        try
        {
            String partContentType = part.getContentType();
            if( partContentType != null )
            {
                partContentType = partContentType.toLowerCase();
            }
            else
            {
                partContentType = "";
            }

            String[] contentType = part.getHeader( "Content-Type" );
            if( contentType != null && contentType.length > 0 )
            {
                String typeFromHeader = contentType[0];
                // mindestens bei win98 kann es sein dass es html ist aber partContentType nur text/plain ist
                if( partContentType.startsWith( "text/plain" ) && typeFromHeader.startsWith( "text/html" ) )
                {
                    partContentType = typeFromHeader.toLowerCase();
                } // mindestens web.de machts komisch
                else if( partContentType.startsWith( "text/plain" ) && typeFromHeader.startsWith( "multipart/" ) &&
                    typeFromHeader.indexOf( BOUNDARY ) > -1 )
                {
                    // Taken unchanged in case, since the boundary value must keep its exact
                    // spelling.
                    partContentType = typeFromHeader;
                }
            }
            return partContentType;
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
        }
        return "";
    }

    /**
     * @param part
     * @param list
     * @param alternativePart
     * @throws Exception
     */
    public static void fetchParts( Part part, ArrayList<PartHandler> list, boolean alternativePart ) throws Exception
    {
        if( part.isMimeType( "multipart/*" ) )
        {
            Multipart mp = (Multipart)part.getContent();
            // Only the direct children of a multipart/alternative are flagged; deeper levels take
            // their own parent's type.
            boolean isAlternativePart = part.isMimeType( "multipart/alternative" );
            for( int i = 0; i < mp.getCount(); i++ )
            {
                fetchParts( mp.getBodyPart( i ), list, isAlternativePart );
            }
        }
        else
        {
            String contentType = getContentType( part );
            if( contentType.startsWith( "multipart/" ) )
            {
                // das sind z.B. web.de quasi MimeMessages aber ohne boundary usw. Deshalb sind die Teile
                // am besten mit getContent() als string zu holen und dann von uns selbst zu splitten und zu parsen.
                fixWebDeProblem( part, list, contentType );
            }
            else
            {
                // Leaf parts are added in document order.
                list.add( new PartHandler( part, alternativePart ) );
            }
        }
    }

    /**
     * @param messagePart
     * @param list
     * @param cotentTypeString
     * @throws Exception
     */
    public static void fixWebDeProblem( Part messagePart, ArrayList<PartHandler> list, String cotentTypeString )
        throws Exception
    {
        String contentTyp = messagePart.getContentType();
        contentTyp = contentTyp != null ? contentTyp.toLowerCase() : "";

        // Applies only to text/plain parts whose header names a multipart boundary; anything else
        // throws.
        if( (cotentTypeString.indexOf( BOUNDARY ) != -1) && (contentTyp.startsWith( "text/plain" )) )
        {
            String theMessage = messagePart.getContent().toString();
            splitMultipart( list, theMessage, cotentTypeString );
        }
        else
        {
            throw new IllegalArgumentException( "no boundarys" );
        }
    }

    /**
     * @param list
     * @param theMessage
     * @param cotentTypeString
     * @throws Exception
     */
    private static void splitMultipart( ArrayList<PartHandler> list, String theMessage, String cotentTypeString )
        throws Exception
    {
        // The boundary is the value after "boundary=", up to the next parameter and without quotes.
        String bundary = cotentTypeString.substring( cotentTypeString.indexOf( BOUNDARY ) + BOUNDARY.length() );
        int paramEnd = bundary.indexOf( ';' );
        if( paramEnd > -1 )
        {
            bundary = bundary.substring( 0, paramEnd );
        }
        bundary = bundary.trim();
        if( bundary.length() > 1 && bundary.startsWith( "\"" ) && bundary.endsWith( "\"" ) )
        {
            bundary = bundary.substring( 1, bundary.length() - 1 );
        }
        if( bundary.length() == 0 )
        {
            return;
        }
        // alles zwischen start und end ist content
        int start, end;
        start = theMessage.indexOf( bundary );
        // Each stretch between two boundary occurrences becomes one part; text before the first
        // and after the last is dropped.
        for( end = theMessage.indexOf( bundary, start + bundary.length() ); end > -1; )
        {
            int cutStart = start + bundary.length();
            // Skips the control chars and line breaks that follow the boundary.
            while( theMessage.charAt( cutStart ) < 32 )
            {
                cutStart++;
            }
            int cutEnd = end - 1;
            // Trims trailing line breaks and the "--" prefix of the next boundary line.
            while( theMessage.charAt( cutEnd ) < 32 || theMessage.charAt( cutEnd ) == '-' )
            {
                cutEnd--;
            }
            createPart( theMessage.substring( cutStart, cutEnd + 1 ), list );
            start = end;
            end = theMessage.indexOf( bundary, start + bundary.length() );
        }
    }

    /**
     * @param content
     * @param list
     * @throws Exception
     */
    private static void createPart( String content, ArrayList<PartHandler> list ) throws Exception
    {
        // A chunk without a blank line after its header is dropped silently.
        int endOfHeader = content.indexOf( HEADER_END );
        if( endOfHeader > -1 )
        {
            // the header keeps its last line break
            String header = content.substring( 0, endOfHeader + 2 );
            String partContent = content.substring( endOfHeader + HEADER_END.length() );
            PartContent newPart = new PartContent( header );
            if( newPart.getContentType().indexOf( "multipart/" ) > -1 )
            {
                // Nested multipart chunks are split again, so parts are flattened into one list.
                splitMultipart( list, partContent, newPart.getContentType() );
            }
            else
            {
                newPart.setContent( partContent, null );
                list.add( new PartHandler( newPart, false ) );
            }
        }
    }

    public static String extractCharset( String meta, int charsetIndex )
    {
        meta = meta.replace( '"', ' ' );
        // charsetIndex must point at "charset=": +8 skips that text and +10 starts the search for
        // the end past the value's first chars.
        int end = meta.indexOf( ' ', charsetIndex + 10 );
        if( end > -1 )
        {
            return meta.substring( charsetIndex + 8, end ).trim();
        }
        return meta.substring( charsetIndex + 8 ).trim();
    }

    /**
     * @param name
     * @param ext
     * @param anlagen
     * @return
     */
    public static String getFileName( String name, String ext, List<AttachedFile> anlagen )
    {
        String nameTest;
        name = normalisiertenFileName( name );
        nameTest = name + ext;

        if( fileNameExists( nameTest, anlagen ) )
        {
            // Tries "name(1)" up to "name(99)"; if all are taken, "name(99)" is returned even
            // though it exists.
            for( int n = 1; n < 100; n++ )
            {
                nameTest = name + '(' + n + ')' + ext;

                if( !fileNameExists( nameTest, anlagen ) )
                {
                    return nameTest;
                }
            }
            return nameTest;
        }
        else
        {
            return nameTest;
        }
    }

    /**
     * @param name
     * @param anlagen
     * @return
     */
    private static boolean fileNameExists( String name, List<AttachedFile> anlagen )
    {
        for( int i = 0; i < anlagen.size(); i++ )
        {
            AttachedFile anl = anlagen.get( i );
            // Case is ignored, so "A.txt" and "a.txt" count as the same name.
            if( anl.getFileName().equalsIgnoreCase( name ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param name
     * @return
     */
    public static String normalisiertenFileName( String name )
    {
        // Turns encoded spaces and path or wildcard characters into '_', e.g. "a/b?.txt" becomes
        // "a_b_.txt".
        name = name.replace( "%20", "_" );
        name = name.replace( "=20", "_" );
        name = name.replace( '?', '_' );
        name = name.replace( '*', '_' );
        name = name.replace( '/', '_' );
        name = name.replace( '\\', '_' );
        name = name.replace( ':', '_' );
        name = name.replace( '\"', '_' );
        return name;
    }

}
