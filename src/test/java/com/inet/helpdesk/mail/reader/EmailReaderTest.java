/*
 * Runs the mail reader against the test server's mailbox. Mails are delivered over SMTP, either
 * with GreenMailUtil or a hand-built JavaMail message. EmailReader_Main.readMails is then called
 * directly, and the expected rows are awaited with server.waitFor. The ticket id tag from
 * Tickets.getTicketIDForEmailSubject in a subject is what links a mail to an existing ticket. The
 * second test also checks the outgoing mail that the server delivers back to the same mail server.
 */
package com.inet.helpdesk.mail.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.plugin.host.TestServer;

/**
 * The mail reader as the timer runs it: reads the server's IMAP mailbox and creates a ticket per new mail, or adds a
 * step to the ticket whose id is in the subject.
 */
class EmailReaderTest
{
    @Test
    @Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void newMailCreatesTicketAndReplyAddsStep() throws Exception
    {
        TestServer server = TestServer.get();
        // The random subject makes the ticket lookup match only the mail sent in this run.
        String subject = "Printer " + UUID.randomUUID();
        GreenMailUtil.sendTextEmail( TestServer.MAILBOX, "alice@example.org", subject, "It does not print", server.mail().getSmtp().getServerSetup() );
        // Reads the mailbox once, as one timer run would.
        new EmailReader_Main().readMails();
        // Waits for the ticket row created from the mail and keeps its id for the reply.
        int ticket = server.waitFor( "SELECT AufID FROM tblAuftraege WHERE DerBetreff = ?", subject );
        // no licence: the unknown sender gets no account
        assertEquals( -1, server.query( "SELECT UsrID FROM tblUser WHERE Email = ?", "alice@example.org" ) );

        // The reply subject carries the ticket's id tag, so the reader adds a step to that ticket
        // instead of creating a new one.
        GreenMailUtil.sendTextEmail( TestServer.MAILBOX, "alice@example.org", "Re: " + subject + " " + Tickets.getTicketIDForEmailSubject( ticket ),
                                     "Still broken", server.mail().getSmtp().getServerSetup() );
        new EmailReader_Main().readMails();
        // Waits for an AktID -9 step on the same ticket.
        assertTrue( server.waitFor( "SELECT ReaID FROM tblRealisierung WHERE BunID = ? AND AktID = -9", ticket ) > 0 );
    }

    @Test
    @Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void bounceIsUndeliverableStepAndUnknownTicketIsAnswered() throws Exception
    {
        TestServer server = TestServer.get();
        // Creates the ticket through the REST API; the body of a 200 answer is the new ticket id
        // as text.
        TestServer.Answer answer = server.post( "/api/ticket/create", "{\"text\":\"Hello\",\"fields\":{\"subject\":\"Bounce\"}}", TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );
        int ticket = Integer.parseInt( answer.body().trim() );

        // a delivery status notification of a mail of the ticket
        Session session = Session.getInstance( new Properties() );
        MimeMessage bounce = new MimeMessage( session );
        bounce.setFrom( "mailer-daemon@example.org" );
        bounce.setRecipients( Message.RecipientType.TO, TestServer.MAILBOX );
        // The subject carries the ticket's id tag, so the bounce can be matched to this ticket.
        bounce.setSubject( "Undelivered Mail: Bounce " + Tickets.getTicketIDForEmailSubject( ticket ) );
        // A multipart/report of report type delivery-status, with a readable text part followed by
        // the machine-readable status part.
        MimeMultipart report = new MimeMultipart( "report; report-type=delivery-status" );
        MimeBodyPart text = new MimeBodyPart();
        text.setText( "The mail could not be delivered." );
        report.addBodyPart( text );
        MimeBodyPart status = new MimeBodyPart();
        // The status part holds the reporting MTA, the failed recipient, action, status code and
        // diagnostic code, with CRLF line ends and a blank line between the per-message and
        // per-recipient fields.
        status.setDataHandler( new DataHandler( new ByteArrayDataSource( "Reporting-MTA: dns; example.org\r\n\r\nFinal-Recipient: rfc822; carol@example.org\r\n"
                        + "Action: failed\r\nStatus: 5.1.1\r\nDiagnostic-Code: smtp; 550 5.1.1 unknown user\r\n", "message/delivery-status" ) ) );
        report.addBodyPart( status );
        bounce.setContent( report );
        // Sends through the test SMTP server on the loopback address without credentials, because
        // GreenMailUtil's plain text helper cannot build a multipart report.
        Transport transport = session.getTransport( "smtp" );
        transport.connect( "127.0.0.1", server.mail().getSmtp().getPort(), null, null );
        // saveChanges updates the message headers from the content before sending.
        bounce.saveChanges();
        transport.sendMessage( bounce, bounce.getAllRecipients() );
        transport.close();
        new EmailReader_Main().readMails();
        // Waits for an AktID -11 step on the bounced ticket.
        server.waitFor( "SELECT ReaID FROM tblRealisierung WHERE BunID = ? AND AktID = -11", ticket );

        // a mail for a ticket that does not exist is answered with the error mail
        try( OutputStream out = AppDataLocation.getAutoMailTemplate( "error.html" ).getOutputStream() ) {
            // Writes the error.html template with a placeholder in its body, so the reader has an
            // error mail to send for the unknown ticket.
            out.write( "<html><head><title>Error</title></head><body><%the message%></body></html>".getBytes( StandardCharsets.UTF_8 ) );
        }
        // Ticket id 999999 is used as a ticket that does not exist, as the comment above states.
        String subject = "Unknown " + Tickets.getTicketIDForEmailSubject( 999999 );
        GreenMailUtil.sendTextEmail( TestServer.MAILBOX, "dave@example.org", subject, "Where is it?", server.mail().getSmtp().getServerSetup() );
        new EmailReader_Main().readMails();
        // Polls every 500 ms for at most 120 rounds, so up to about 60 seconds, until a mail for
        // that sender arrives.
        for( int i = 0; i < 120 && server.mail().getReceivedMessagesForDomain( "dave@example.org" ).length == 0; i++ ) {
            Thread.sleep( 500 );
        }
        MimeMessage[] answers = server.mail().getReceivedMessagesForDomain( "dave@example.org" );
        assertEquals( 1, answers.length );
        // Exactly one answer is sent, and its subject is the original subject with "Re: " in
        // front.
        assertEquals( "Re: " + subject, answers[0].getSubject() );
        // No ticket was created for the unknown ticket mail.
        assertEquals( -1, server.query( "SELECT AufID FROM tblAuftraege WHERE DerBetreff = ?", subject ) );
    }
}
