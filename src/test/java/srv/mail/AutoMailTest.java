package srv.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.host.TestServer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The mails the server sends, from the templates that the start puts into the data folder: a new ticket sends the
 * request mail to the dispatchers, closing it the closed mail to its end user; an answer by mail goes to its receiver.
 */
class AutoMailTest
{
    /**
     * SEPARATE_THREAD runs the test in its own thread, so JUnit can fail it after ten minutes even
     * while it is blocked.
     */
    @Test
    @Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void newTicketSendsRequestMailToDispatchers() throws Exception
    {
        TestServer server = TestServer.get();
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // Both keys are set: the switch for the request mail and the address it goes to.
        config.put( HDConfigKeys.MAIL_ANFRAGE_DISP, "true" );
        config.put( HDConfigKeys.MAILTO_DISPATCHER, "dispatch@example.org" );
        // The configuration belongs to the shared test server, so the finally block sets the keys
        // back even if an assertion fails.
        try {
            // waitForMail searches every mail the server has received, so the random part tells
            // this mail apart from those of other tests.
            String subject = "Screen " + UUID.randomUUID();
            TestServer.Answer answer = server.post( "/api/ticket/create", "{\"text\":\"It is dark\",\"fields\":{\"subject\":\"" + subject + "\"}}", TestServer.master() );
            assertEquals( 200, answer.code(), answer.body() );
            // The create call answers with the number of the new ticket.
            int ticket = Integer.parseInt( answer.body().trim() );

            // the template that the start put into the data folder
            MimeMessage mail = waitForMail( server, "New request " + Tickets.getTicketIDForEmailSubject( ticket ) + ": " + subject );
            // Only the first recipient is checked.
            assertEquals( "dispatch@example.org", mail.getAllRecipients()[0].toString() );
            assertTrue( mail.getContent().toString().contains( "It is dark" ), mail.getContent().toString() );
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
        // The status is not checked here. parseInt fails if the body is not a ticket number.
        TestServer.Answer answer = server.post( "/api/ticket/create", "{\"text\":\"Where is it?\",\"fields\":{\"subject\":\"Parcel\"}}", TestServer.master() );
        int ticket = Integer.parseInt( answer.body().trim() );
        String subject = "Answer " + UUID.randomUUID();
        // The step description is the subject that waitForMail looks for below, followed by the
        // ticket ID.
        String fields = "\"reastepdesc\":\"" + subject + "\",\"reastepemailan\":\"customer@example.org\",\"reastepemailin\":\"" + TestServer.MAILBOX + "\"";
        // The extension argument is itself a JSON string inside the JSON body, hence the escaped
        // quotes.
        answer = server.post( "/api/ticket/" + ticket + "/apply", "{\"text\":\"Here it is\",\"actionId\":-7,\"fields\":{" + fields
                        + "},\"extensionArguments\":{\"ticketextension.applyanswer\":\"\\\"SEND_ONLY\\\"\"}}", TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );

        // Here the ticket ID follows the subject; in the template mails it comes before it.
        MimeMessage mail = waitForMail( server, subject + " " + Tickets.getTicketIDForEmailSubject( ticket ) );
        assertEquals( "customer@example.org", mail.getAllRecipients()[0].toString() );
    }

    @Test
    @Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void endUserGetsTheClosedMail() throws Exception
    {
        TestServer server = TestServer.get();
        // the master as an end user: a mail address, the location and the user group that a new user gets
        MutableUserData user = new MutableUserData();
        // The closed mail goes to the end user's address, so the master account needs one.
        user.put( UsersAndGroups.FIELD_EMAIL, "enduser@example.org" );
        user.put( HDUsersAndGroups.FIELD_LOCATION_ID, 0 );
        user.put( HDUsersAndGroups.FIELD_GROUP_ID, 0 );
        UserManager.getInstance().updateUserData( UserManager.MASTER_ACCOUNT_ID, user );
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        config.put( HDConfigKeys.MAIL_BEENDEN_USER, "true" );
        config.put( HDConfigKeys.MAIL_USERS_DEF_ABSENDER, TestServer.MAILBOX );
        try {
            String subject = "Mouse " + UUID.randomUUID();
            TestServer.Answer answer = server.post( "/api/ticket/create", "{\"text\":\"It squeaks\",\"fields\":{\"subject\":\"" + subject + "\"}}", TestServer.master() );
            int ticket = Integer.parseInt( answer.body().trim() );
            // the mail that a supporter's client sends after closing it (not to the user who causes it)
            server.rpc( "com.inet.helpdesk.shared.communication.Processing/executeSendAutomail", "[" + ticket + ",\"supporter@example.org\"," + Mail.BEENDEN + "]" );

            // The subject of the closed template: ticket ID first, then the ticket subject.
            MimeMessage mail = waitForMail( server, "Your request " + Tickets.getTicketIDForEmailSubject( ticket ) + " is closed: " + subject );
            assertEquals( "enduser@example.org", mail.getAllRecipients()[0].toString() );
        } finally {
            config.put( HDConfigKeys.MAIL_BEENDEN_USER, null );
            config.put( HDConfigKeys.MAIL_USERS_DEF_ABSENDER, null );
        }
    }

    /**
     * @return the mail with the subject that the local mail server received (at most 60 s)
     */
    static MimeMessage waitForMail( TestServer server, String subject ) throws Exception
    {
        // 120 rounds of 500 ms give the 60 s of the doc comment.
        for( int i = 0; i < 120; i++ ) {
            for( MimeMessage mail : server.mail().getReceivedMessages() ) {
                if( subject.equals( mail.getSubject() ) ) {
                    return mail;
                }
            }
            Thread.sleep( 500 );
        }
        // An AssertionError makes JUnit report a failure, not an error.
        throw new AssertionError( "no mail " + subject );
    }
}
