package srv.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.plugin.host.TestServer;

/**
 * The mails the server sends: a new ticket sends the automatic request mail from its template to the dispatchers; an
 * answer by mail goes to its receiver.
 */
class AutoMailTest
{
    @Test
    @Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void newTicketSendsRequestMailToDispatchers() throws Exception
    {
        TestServer server = TestServer.get();
        try( OutputStream out = AppDataLocation.getAutoMailTemplate( "anfrage.html" ).getOutputStream() ) {
            out.write( "<html><head><title>New request <%aufidxxx%></title></head><body><%derbetreff%></body></html>".getBytes( StandardCharsets.UTF_8 ) );
        }
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        config.put( HDConfigKeys.MAIL_ANFRAGE_DISP, "true" );
        config.put( HDConfigKeys.MAILTO_DISPATCHER, "dispatch@example.org" );
        try {
            String subject = "Screen " + UUID.randomUUID();
            TestServer.Answer answer = server.post( "/api/ticket/create", "{\"text\":\"It is dark\",\"fields\":{\"subject\":\"" + subject + "\"}}", TestServer.master() );
            assertEquals( 200, answer.code(), answer.body() );
            int ticket = Integer.parseInt( answer.body().trim() );

            MimeMessage mail = waitForMail( server, "New request " + Tickets.getTicketIDForEmailSubject( ticket ) );
            assertEquals( "dispatch@example.org", mail.getAllRecipients()[0].toString() );
            assertTrue( mail.getContent().toString().contains( subject ), mail.getContent().toString() );
            // the sent mail is a step of the ticket
            server.waitFor( "SELECT ReaID FROM tblRealisierung WHERE BunID = ? AND AktID = -14", ticket );
        } finally {
            config.put( HDConfigKeys.MAIL_ANFRAGE_DISP, null );
            config.put( HDConfigKeys.MAILTO_DISPATCHER, null );
        }
    }

    @Test
    @Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void answerMailIsSent() throws Exception
    {
        TestServer server = TestServer.get();
        TestServer.Answer answer = server.post( "/api/ticket/create", "{\"text\":\"Where is it?\",\"fields\":{\"subject\":\"Parcel\"}}", TestServer.master() );
        int ticket = Integer.parseInt( answer.body().trim() );
        String subject = "Answer " + UUID.randomUUID();
        String fields = "\"reastepdesc\":\"" + subject + "\",\"reastepemailan\":\"customer@example.org\",\"reastepemailin\":\"" + TestServer.MAILBOX + "\"";
        answer = server.post( "/api/ticket/" + ticket + "/apply", "{\"text\":\"Here it is\",\"actionId\":-7,\"fields\":{" + fields
                        + "},\"extensionArguments\":{\"ticketextension.applyanswer\":\"\\\"SEND_ONLY\\\"\"}}", TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );

        MimeMessage mail = waitForMail( server, subject + " " + Tickets.getTicketIDForEmailSubject( ticket ) );
        assertEquals( "customer@example.org", mail.getAllRecipients()[0].toString() );
    }

    /**
     * @return the mail with the subject that the local mail server received (at most 60 s)
     */
    static MimeMessage waitForMail( TestServer server, String subject ) throws Exception
    {
        for( int i = 0; i < 120; i++ ) {
            for( MimeMessage mail : server.mail().getReceivedMessages() ) {
                if( subject.equals( mail.getSubject() ) ) {
                    return mail;
                }
            }
            Thread.sleep( 500 );
        }
        throw new AssertionError( "no mail " + subject );
    }
}
