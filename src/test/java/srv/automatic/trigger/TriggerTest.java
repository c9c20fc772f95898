/*
 * Checks the JavaScript triggers end to end: a script is written under target and registered with
 * readTriggers, then a real mail runs it or its reported problems are checked. Each test calls
 * readTriggers with an empty map in finally, so no trigger stays registered after a failed
 * assertion.
 */
package srv.automatic.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.plugin.host.TestServer;

import srv.ServerUtilities;

/**
 * The JavaScript triggers: the trigger for new mails sets a field of the ticket that the mail creates.
 */
class TriggerTest
{
    @Test
    @Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
    void newMailTriggerSetsTicketField() throws Exception
    {
        TestServer server = TestServer.get();
        Path script = Paths.get( "target", "mail-new-in.js" ).toAbsolutePath();
        // The script copies the subject, prefixed with 'JS ', into auftragfrei1; the wait below
        // expects that value in column BunFeld1 of the new ticket.
        Files.writeString( script, "function checkData( table, log ) { table.put( 'auftragfrei1', 'JS ' + table.get( 'subject' ) ); }" );
        // as the server reads the setting triggerFiles at its start
        ServerUtilities.TRIGGERS.readTriggers( Collections.singletonMap( "MAIL_NEW_IN", script.toString() ) );
        try {
            // The random part makes the expected value unique, so the query cannot match another
            // test's ticket.
            String subject = "Trigger " + UUID.randomUUID();
            GreenMailUtil.sendTextEmail( TestServer.MAILBOX, "bob@example.org", subject, "Hello", server.mail().getSmtp().getServerSetup() );
            new EmailReader_Main().readMails();
            server.waitFor( "SELECT BunID FROM tblBuendel WHERE BunFeld1 = ?", "JS " + subject );
        } finally {
            ServerUtilities.TRIGGERS.readTriggers( Collections.emptyMap() );
        }
    }

    @Test
    void statusTriggerWithUnknownStatusIsInvalid() throws Exception
    {
        TestServer.get();
        Path script = Paths.get( "target", "status-change.js" ).toAbsolutePath();
        Files.writeString( script, "function getStatus() { return 'open'; } function checkData( table, log ) { }" );
        try {
            String[] problems = ServerUtilities.TRIGGERS.readTriggers( Collections.singletonMap( "STATUS_CHANGE", script.toString() ) );
            // Exactly one problem is expected: the absolute script path followed by ' invalid
            // status value', so 'open' must be rejected.
            assertEquals( Collections.singletonList( script + " invalid status value" ), Arrays.asList( problems ) );
        } finally {
            ServerUtilities.TRIGGERS.readTriggers( Collections.emptyMap() );
        }
    }
}
