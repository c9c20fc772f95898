/*
 * Checks how the mail reader turns a received mail into PartHandler objects. The first test parses
 * a nested multipart, collects its parts with fetchParts, runs checkPart on each and then takes
 * the text body out of the list. The second gives fixWebDeProblem a multipart that came as plain
 * text. The third builds a part from header text and encoded content.
 */
package com.inet.helpdesk.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * How the mail reader splits a received mail into the text body and the attachments.
 */
public class PartHandlerTest
{
    /**
     * A mixed multipart that holds a plain/HTML alternative and a base64 PDF attachment; header
     * lines end in CRLF, as MIME needs.
     */
    private static final String MAIL = "From: a@example.org\r\nTo: b@example.org\r\nSubject: test\r\nMIME-Version: 1.0\r\n"
        + "Content-Type: multipart/mixed; boundary=\"outer\"\r\n\r\n"
        + "--outer\r\nContent-Type: multipart/alternative; boundary=\"inner\"\r\n\r\n"
        + "--inner\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nHello\r\n"
        + "--inner\r\nContent-Type: text/html; charset=UTF-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n<p>Hell=C3=B6</p>\r\n"
        + "--inner--\r\n"
        + "--outer\r\nContent-Type: application/pdf\r\nContent-Disposition: attachment; filename=\"report.v2.pdf\"\r\nContent-Transfer-Encoding: base64\r\n\r\nJVBERi0=\r\n"
        + "--outer--\r\n";

    @Test
    public void htmlAlternativeIsTheBodyAndTheRestAreAttachments() throws Exception
    {
        // ISO-8859-1 turns each character into exactly one byte, so this ASCII mail reaches the
        // parser unchanged.
        MimeMessage msg = new MimeMessage( Session.getInstance( new Properties() ), new ByteArrayInputStream( MAIL.getBytes( StandardCharsets.ISO_8859_1 ) ) );
        ArrayList<PartHandler> parts = new ArrayList<>();
        MailAttachmentUtilities.fetchParts( msg, parts, false );
        for( int i = 0; i < parts.size(); i++ )
        {
            // Each part gets the whole list and the index of the part before it, which is -1 for
            // the first part.
            parts.get( i ).checkPart( parts, i - 1 );
        }
        // After this call the list is expected to hold only the attachment, as the size check
        // below shows.
        PartHandler body = PartHandler.getTextBodyPart( parts );

        assertTrue( body.isHtmlPart() );
        assertEquals( "UTF-8", body.getCharset() );
        // The quoted-printable bytes are expected to be decoded with the part's UTF-8 charset.
        assertEquals( "<p>Hell\u00F6</p>", body.getContentAsString().trim() );
        assertEquals( 1, parts.size() );
        // The name is split at its last dot, so "report.v2.pdf" gives the name "report.v2" and the
        // extension ".pdf".
        assertEquals( "report.v2", parts.get( 0 ).getFileName() );
        assertEquals( ".pdf", parts.get( 0 ).getFileExtention() );
    }

    @Test
    public void multipartThatCameAsTextIsSplitAtItsQuotedBoundary() throws Exception
    {
        MimeBodyPart part = new MimeBodyPart();
        part.setText( "--b1\r\nContent-Type: text/plain\r\n\r\nHello\r\n--b1--\r\n" );
        ArrayList<PartHandler> parts = new ArrayList<>();
        // The text is split at the boundary b1, taken from the quoted parameter of this content
        // type, which gives one part.
        MailAttachmentUtilities.fixWebDeProblem( part, parts, "multipart/mixed; boundary=\"b1\"; charset=UTF-8" );
        assertEquals( 1, parts.size() );
        assertEquals( "Hello", parts.get( 0 ).getContentAsString().trim() );
    }

    @Test
    public void partCutFromText() throws Exception
    {
        PartContent part = new PartContent( "Content-Type: text/plain; charset=ISO-8859-1\r\nContent-Transfer-Encoding: base64\r\n" );
        // The content is stored still base64-encoded.
        part.setContent( "SGFsbG8=", null );
        PartHandler handler = new PartHandler( part, false );
        assertEquals( "base64", part.getTransferEncoding() );
        assertEquals( "SGFsbG8=", part.getContent() );
        // getContentAsString applies the transfer encoding from the header, while getContent
        // returns the raw text as set.
        assertEquals( "Hallo", handler.getContentAsString() );
    }
}
