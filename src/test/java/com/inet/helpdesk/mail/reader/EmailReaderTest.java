package com.inet.helpdesk.mail.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.icegreen.greenmail.util.GreenMailUtil;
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
        String subject = "Printer " + UUID.randomUUID();
        GreenMailUtil.sendTextEmail( TestServer.MAILBOX, "alice@example.org", subject, "It does not print", server.mail().getSmtp().getServerSetup() );
        new EmailReader_Main().readMails();
        int ticket = server.waitFor( "SELECT AufID FROM tblAuftraege WHERE DerBetreff = ?", subject );
        // no licence: the unknown sender gets no account
        assertEquals( -1, server.query( "SELECT UsrID FROM tblUser WHERE Email = ?", "alice@example.org" ) );

        GreenMailUtil.sendTextEmail( TestServer.MAILBOX, "alice@example.org", "Re: " + subject + " " + Tickets.getTicketIDForEmailSubject( ticket ),
                                     "Still broken", server.mail().getSmtp().getServerSetup() );
        new EmailReader_Main().readMails();
        assertTrue( server.waitFor( "SELECT ReaID FROM tblRealisierung WHERE BunID = ? AND AktID = -9", ticket ) > 0 );
    }
}
