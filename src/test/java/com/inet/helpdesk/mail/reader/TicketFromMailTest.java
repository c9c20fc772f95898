/*
 * Builds one read mail by hand as RawReadMailData and passes it with an EmailAccount straight to
 * EmailReader_HDProcessing.readMail, so no mailbox is involved. The ids of the tickets it creates
 * are added to the set passed in. The test then reads the inquiry step and the ticket's inquiry
 * date over JDBC and counts the users with the sender's address.
 */
package com.inet.helpdesk.mail.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.plugin.host.TestServer;

import srv.mail.CombinationCheck;

/**
 * A ticket created from a read mail (the mail reader's processing of one message of an account, which applies the
 * extension CreateTicketFromMailExtension): the inquiry step carries the sender and the inquiry date the received date.
 */
class TicketFromMailTest
{
    @Test
    void inquiryStepCarriesTheSenderAndTheReceivedDate() throws Exception
    {
        TestServer server = TestServer.get();
        RawReadMailData mail = new RawReadMailData();
        // nanoTime makes the sender address unique, so the user count later sees only this run.
        String sender = "j7." + System.nanoTime() + "@example.org";
        mail.setSenderMail( sender );
        mail.setSenderName( "J Seven" );
        mail.setSubject( "j7 mail" );
        mail.setContent( "from a mail" );
        mail.setReceiverMail( "helpdesk@example.org" );
        // One hour before now, truncated to whole seconds. For example, 1_700_000_123_456 minus
        // 3_600_000 is 1_699_996_523_456, and /1000*1000 gives 1_699_996_523_000. The past time
        // shows the ticket takes the mail's date rather than the time of processing, and the
        // truncation keeps the comparison independent of sub-second precision.
        long received = (System.currentTimeMillis() - 3_600_000L) / 1000 * 1000;
        mail.setReceiveDate( received );
        EmailAccount account = new EmailAccount();
        account.setAccount( "j7" );
        // new senders become users, but without a licence none is created
        account.setNewUser( true );
        Set<Integer> tickets = new HashSet<>();
        // readMail records the created ticket ids in the passed set.
        ReadMailResult result = new EmailReader_HDProcessing().readMail( mail, new CombinationCheck(), account, tickets );
        assertEquals( ReadMailResult.SUCCESS_REMOVE_MAIL, result );
        // Takes the single created ticket; an empty set would fail here with
        // NoSuchElementException.
        int ticket = tickets.iterator().next();
        // Joins the AktID 4 step to its ticket row, so sender, display name and inquiry date come
        // from one row.
        try( Connection con = server.connection();
                        PreparedStatement st = con.prepareStatement( "SELECT r.EmailIn, r.DisplayName, b.AnfrageDatum FROM tblRealisierung r JOIN tblBuendel b ON b.BunID = r.BunID WHERE r.BunID = ? AND r.AktID = 4" ) ) {
            st.setInt( 1, ticket );
            try( ResultSet rs = st.executeQuery() ) {
                assertTrue( rs.next() );
                assertEquals( sender, rs.getString( 1 ) );
                assertEquals( "J Seven", rs.getString( 2 ) );
                assertEquals( new Timestamp( received ), rs.getTimestamp( 3 ) );
            }
            try( PreparedStatement users = con.prepareStatement( "SELECT COUNT(*) FROM tblUser WHERE Email = ?" ) ) {
                users.setString( 1, sender );
                try( ResultSet rs = users.executeQuery() ) {
                    rs.next();
                    // The message names the reason this count must stay 0.
                    assertEquals( 0, rs.getInt( 1 ), "licence check" );
                }
            }
        }
    }
}
