package com.inet.helpdesk.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;

/**
 * One leaf part of a mail as the mail reader sees it: the text body or an attachment. Gives the name
 * and extension for the file of an attachment, the charset and the text of a text part.
 */
public class PartHandler
{
    private final Part    part;

    private final boolean alternativePart;

    /** the content type in lower case */
    private final String  contentType;

    /** file name without extension */
    private final String  fileName;

    private final String  fileExtention;

    /** a text part without file name that can be the text body */
    private final boolean textCandidate;

    /** a plain text whose HTML alternative follows it */
    private boolean       replacedByAlternative;

    /**
     * @param part the part
     * @param alternativePart true if the part is a direct child of a multipart/alternative
     */
    public PartHandler( Part part, boolean alternativePart )
    {
        this.part = part;
        this.alternativePart = alternativePart;
        // Lower-cased once, so every startsWith check below matches any case the mail uses.
        this.contentType = MailAttachmentUtilities.getContentType( part ).toLowerCase();

        String name = null;
        String disposition = null;
        try
        {
            // If getFileName throws, the disposition is not read either, and both stay null.
            name = part.getFileName();
            disposition = part.getDisposition();
        }
        catch( MessagingException e )
        {
            // no file name
        }
        if( name != null )
        {
            // A name in encoded words is decoded; a name of only white space counts as none.
            name = MailEncodingUtilities.tryEncoding( name, true, false ).trim();
            if( name.isEmpty() )
            {
                name = null;
            }
        }
        // Decided before the default name below is set, so only parts that really have no name,
        // and are not marked as attachment, can be the text body.
        textCandidate = name == null && !Part.ATTACHMENT.equalsIgnoreCase( disposition )
            && (contentType.startsWith( "text/plain" ) || contentType.startsWith( "text/html" ));
        if( name == null )
        {
            name = isMessage() ? "Message" : "Content";
        }
        int dot = name.lastIndexOf( '.' );
        // dot > 0, so a name that starts with its only dot, like ".profile", gets an extension
        // from the content type. For example "report.tar.gz" gives "report.tar" and ".gz".
        if( dot > 0 )
        {
            fileName = name.substring( 0, dot );
            fileExtention = name.substring( dot );
        }
        else
        {
            fileName = name;
            fileExtention = extensionForType();
        }
    }

    private String extensionForType()
    {
        // Checked before the general "text/" case, which would give ".txt".
        if( contentType.startsWith( "text/html" ) )
        {
            return ".html";
        }
        // Checked before "message/", which would give ".txt".
        if( isMessage() )
        {
            return ".mim";
        }
        if( contentType.startsWith( "text/" ) || contentType.startsWith( "message/" ) )
        {
            return ".txt";
        }
        if( contentType.startsWith( "image/" ) )
        {
            // Takes the subtype after "image/" up to any parameters: "image/png; name=x" gives
            // ".png".
            String subType = contentType.substring( 6 );
            int end = subType.indexOf( ';' );
            return '.' + (end < 0 ? subType : subType.substring( 0, end )).trim();
        }
        return ".dat";
    }

    /**
     * Checks this part against the part before it: an HTML text that follows its plain text alternative
     * replaces it as text body.
     *
     * @param list all parts of the mail
     * @param previousIndex the index of the part before this one, -1 for the first part
     */
    public void checkPart( List<PartHandler> list, int previousIndex )
    {
        // Only the part directly before this one is compared, and it must be a direct child of a
        // multipart/alternative.
        if( textCandidate && isHtmlPart() && previousIndex >= 0 )
        {
            PartHandler previous = list.get( previousIndex );
            if( previous.textCandidate && previous.alternativePart && !previous.isHtmlPart() )
            {
                // The mark is set on the earlier part; this HTML part stays a candidate.
                previous.replacedByAlternative = true;
            }
        }
    }

    /**
     * Finds the text body of a mail, the first text part without file name that is not replaced by its
     * HTML alternative, and takes it and the replaced alternatives out of the list, so that the list
     * holds the attachments only. Call {@link #checkPart(List, int)} for every part first.
     *
     * @param list all parts of the mail
     * @return the text body, null if the mail has none
     */
    public static PartHandler getTextBodyPart( List<PartHandler> list )
    {
        for( PartHandler handler : list )
        {
            if( handler.textCandidate && !handler.replacedByAlternative )
            {
                // The loop is left right after the removal, so its iterator is not used again.
                list.remove( handler );
                // The replaced plain alternatives are removed as well, wherever they stand in the
                // list, so only attachments remain.
                list.removeIf( p -> p.replacedByAlternative );
                return handler;
            }
        }
        return null;
    }

    /**
     * @return the part
     */
    public Part getPart()
    {
        return part;
    }

    /**
     * @return the content type in lower case
     */
    public String getContentTyp()
    {
        return contentType;
    }

    /**
     * @return the file name without extension; "Message" for an attached mail and "Content" for other
     *         parts without name
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * @return the extension of the file name with the dot, or one after the content type
     */
    public String getFileExtention()
    {
        return fileExtention;
    }

    /**
     * @return true for an HTML text
     */
    public boolean isHtmlPart()
    {
        return contentType.startsWith( "text/html" );
    }

    /**
     * @return true for an attached mail
     */
    public boolean isMessage()
    {
        return contentType.startsWith( "message/rfc822" );
    }

    /**
     * @return true for the delivery status of a bounce
     */
    public boolean isDeliveryStatusPart()
    {
        return contentType.startsWith( "message/delivery-status" );
    }

    /**
     * @param name the header name
     * @return the first value of the header, null if the part has none
     */
    public String getPartHeader( String name )
    {
        String[] values = getHeader( name );
        // An empty array is read like a missing header.
        return values == null || values.length == 0 ? null : values[0];
    }

    /**
     * @return the values of the Content-ID header or null
     */
    public String[] getContentID()
    {
        return getHeader( "Content-ID" );
    }

    /**
     * @return the values of the Content-Location header or null
     */
    public String[] getContentLocation()
    {
        return getHeader( "Content-Location" );
    }

    private String[] getHeader( String name )
    {
        try
        {
            return part.getHeader( name );
        }
        catch( MessagingException e )
        {
            // A header that can not be read counts as missing.
            return null;
        }
    }

    /**
     * @return the charset of the content type, "" if none is given
     */
    public String getCharset()
    {
        try
        {
            // A content type that can not be parsed counts as one without a charset.
            String charset = new ContentType( part.getContentType() ).getParameter( "charset" );
            return charset == null ? "" : charset.trim();
        }
        catch( Exception e )
        {
            return "";
        }
    }

    /**
     * Returns the text of the part, decoded with its charset (ISO-8859-1 if none is given).
     *
     * @return the text
     * @throws java.io.UnsupportedEncodingException if Java does not know the charset, e.g. UTF-7
     * @throws IOException if the content can not be read
     * @throws MessagingException if the content can not be read
     */
    public String getContentAsString() throws IOException, MessagingException
    {
        String charset = getCharset();
        // javaCharset maps the mail name of the charset to the Java name. A charset that Java does
        // not know, such as UTF-7, makes the String constructor throw.
        return new String( readContent(), charset.isEmpty() ? "ISO-8859-1" : MimeUtility.javaCharset( charset ) );
    }

    private byte[] readContent() throws IOException, MessagingException
    {
        // The stream is closed even if reading fails.
        try( InputStream in = part.getInputStream() )
        {
            return in.readAllBytes();
        }
    }

    /**
     * Returns the text for the file of a text part in UTF-7, which Java can not decode by itself, so that
     * the file holds readable text.
     *
     * @return the decoded text, null for any other part
     */
    public String getPartContentString()
    {
        // Only text parts in UTF-7 are handled; getContentAsString can not decode them.
        if( !contentType.startsWith( "text/" ) || !"utf-7".equalsIgnoreCase( getCharset() ) )
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            // writeTo gives the headers and the still encoded body, the form that decodeUTF7
            // expects.
            part.writeTo( written );
            return MailEncodingUtilities.decodeUTF7( written.toByteArray(), isHtmlPart() );
        }
        catch( IOException | MessagingException e )
        {
            // A failure gives null, as for any other part.
            return null;
        }
    }
}
