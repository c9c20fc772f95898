package com.inet.helpdesk.mail.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
        int ticket = waitFor( server, "SELECT AufID FROM tblAuftraege WHERE DerBetreff = ?", subject );
        // no licence: the unknown sender gets no account
        assertEquals( -1, query( server, "SELECT UsrID FROM tblUser WHERE Email = ?", "alice@example.org" ) );

        GreenMailUtil.sendTextEmail( TestServer.MAILBOX, "alice@example.org", "Re: " + subject + " " + Tickets.getTicketIDForEmailSubject( ticket ),
                                     "Still broken", server.mail().getSmtp().getServerSetup() );
        new EmailReader_Main().readMails();
        assertTrue( waitFor( server, "SELECT ReaID FROM tblRealisierung WHERE BunID = ? AND AktID = -9", ticket ) > 0 );
    }

    /**
     * @return the first column of the first row, -1 if there is none
     */
    static int query( TestServer server, String sql, Object param ) throws Exception
    {
        try( Connection con = server.connection(); PreparedStatement st = con.prepareStatement( sql ) ) {
            st.setObject( 1, param );
            try( ResultSet rs = st.executeQuery() ) {
                return rs.next() ? rs.getInt( 1 ) : -1;
            }
        }
    }

    /**
     * @return the first column of the first row, once there is one (at most 60 s)
     */
    static int waitFor( TestServer server, String sql, Object param ) throws Exception
    {
        for( int i = 0; i < 120; i++ ) {
            int value = query( server, sql, param );
            if( value != -1 ) {
                return value;
            }
            Thread.sleep( 500 );
        }
        throw new AssertionError( "no row for " + sql + " with " + param );
    }
}
