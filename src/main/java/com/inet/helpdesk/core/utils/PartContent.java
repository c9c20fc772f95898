package com.inet.helpdesk.core.utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

/**
 * A mail part that the mail reader cut out of a text by itself (a multipart body that came as text
 * without boundaries, see {@link MailAttachmentUtilities#fixWebDeProblem}): its header text and its
 * still encoded content.
 */
public class PartContent extends MimeBodyPart
{
    private Object rawContent;

    /**
     * Creates the part from its header lines, without content.
     *
     * @param header the header lines, each ending with a line break
     * @throws MessagingException if the header can not be read
     */
    public PartContent( String header ) throws MessagingException
    {
        // The part starts without content; setContent fills it.
        super( new InternetHeaders( new ByteArrayInputStream( header.getBytes( StandardCharsets.ISO_8859_1 ) ) ), new byte[0] );
    }

    /**
     * Sets the content as it stands in the mail, still in its transfer encoding. The stream of the
     * part ({@link #getInputStream()}) gives it decoded.
     *
     * @param content the content text
     * @param type not used, the type is the one of the header
     */
    @Override
    public void setContent( Object content, String type )
    {
        // content must not be null; toString would throw.
        this.rawContent = content;
        // MimeBodyPart decodes this array with the transfer encoding of the header when the stream
        // is read. ISO-8859-1 turns each char of the cut-out text back into one byte; chars above
        // 255 become "?".
        this.content = content.toString().getBytes( StandardCharsets.ISO_8859_1 );
    }

    /**
     * @return the content as set, still in its transfer encoding
     */
    @Override
    public Object getContent()
    {
        return rawContent;
    }

    /**
     * @return the transfer encoding of the content in lower case, e.g. "base64", null if none is given
     * @throws MessagingException if the header can not be read
     */
    public String getTransferEncoding() throws MessagingException
    {
        String encoding = getEncoding();
        // Lower case, so callers can compare with names such as "base64" directly.
        return encoding == null ? null : encoding.toLowerCase();
    }
}
