/*
 * Deletes tickets through the DeleteTickets RPC as the master account and checks the database:
 * each deleted ticket gets status 400 and an action 7 step that holds the reason and the master's
 * id. A call that names an unknown session is refused and leaves its ticket at status 100.
 * Creating tickets, finding the master and querying use the helpers of ProcessingImpTest.
 */
package com.inet.helpdesk.data;

import static com.inet.helpdesk.data.ProcessingImpTest.createTicket;
import static com.inet.helpdesk.data.ProcessingImpTest.master;
import static com.inet.helpdesk.data.ProcessingImpTest.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.plugin.host.TestServer;

/**
 * DeleteTickets.executeDelete through /rpc as the master account.
 */
@Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
class DeleteTicketsImplTest
{
    /**
     * The full path for post(); server.rpc gets it with the leading "/rpc/" cut off by
     * substring(5).
     */
    private static final String DELETE = "/rpc/com.inet.helpdesk.shared.communication.DeleteTickets/executeDelete";

    @Test
    void deleteWritesStepAndStatus() throws Exception
    {
        TestServer server = TestServer.get();
        int first = createTicket( "Old laptop", "" );
        int second = createTicket( "Old phone", "" );
        String master = master();
        // the client's session, opened by its heartbeat
        server.rpc( "com.inet.helpdesk.shared.communication.ServerDataAccess/checkUpdateState", "[{\"UsrID\":\"" + master + "\",\"hdsession\":\"4712\"}]" );

        // The arguments are the ticket ids, a flag, the session id and the reason; a successful
        // call answers "null".
        assertEquals( "null", server.rpc( DELETE.substring( 5 ), "[[" + first + "," + second + "],false,4712,\"not needed\"]" ) );
        for( int id : new int[] { first, second } ) {
            assertEquals( "400", query( "SELECT Status FROM tblBuendel WHERE BunID = ?", id ) );
            // Joins the step text and the user id, which must be the reason and the master.
            assertEquals( "not needed " + master, query( "SELECT CONCAT(was, ' ', UserID) FROM tblRealisierung WHERE AktID = 7 AND BunID = ?", id ) );
        }

        // an unknown session is refused
        int third = createTicket( "Old fax", "" );
        // No heartbeat has opened session 4799.
        TestServer.Answer answer = server.post( DELETE, "[[" + third + "],true,4799,\"x\"]", TestServer.master() );
        assertTrue( answer.body().contains( "unknown requester" ), answer.body() );
        // Status 100 rather than 400 shows that the refused call changed nothing.
        assertEquals( "100", query( "SELECT Status FROM tblBuendel WHERE BunID = ?", third ) );
    }
}
