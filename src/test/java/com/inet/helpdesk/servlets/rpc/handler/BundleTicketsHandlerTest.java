/*
 * Bundles three tickets through the BundleTickets RPC method as the master account and then checks
 * the database. Each ticket must point to the first ticket's bundle, and only the first is flagged
 * as master. Each ticket must have one step row with AktID -1 for its original bundle, and the
 * bundle's subAuftraege must read 1.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import static com.inet.helpdesk.data.ProcessingImpTest.PROCESSING;
import static com.inet.helpdesk.data.ProcessingImpTest.createResource;
import static com.inet.helpdesk.data.ProcessingImpTest.createTicket;
import static com.inet.helpdesk.data.ProcessingImpTest.query;
import static com.inet.helpdesk.data.ProcessingImpTest.step;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.plugin.host.TestServer;

/**
 * BundleTickets.executeBundlingTickets through /rpc as the master account.
 */
@Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
class BundleTicketsHandlerTest
{
    @Test
    void bundleTwoIntoOne() throws Exception
    {
        TestServer server = TestServer.get();
        // JSON fragment appended to each ticket's creation, so all three tickets share one new
        // resource.
        String resource = ",\"resourceId\":" + createResource();
        int[] ids = { createTicket( "Net down", resource ), createTicket( "Net down too", resource ), createTicket( "Net slow", resource ) };
        for( int id : ids ) {
            // dispatched by the authorize step: an inquiry may not be bundled
            server.rpc( PROCESSING + "insertProcessingStep", "[\"\"," + step( 5, id, 0, "HelpDesk", "to support" ) + "]" );
        }

        // The arguments are the master's id, the other ids as one comma-separated string, false
        // and null. A method without a result is answered as null.
        assertEquals( "null", server.rpc( "com.inet.helpdesk.shared.communication.BundleTickets/executeBundlingTickets",
                                          "[" + ids[0] + ",\"" + ids[1] + ", " + ids[2] + "\",false,null]" ) );
        for( int id : ids ) {
            // CONCAT gives e.g. "42 1" for master ticket 42 and "42 0" for the two others.
            assertEquals( ids[0] + " " + (id == ids[0] ? 1 : 0), query( "SELECT CONCAT(BunID, ' ', Master) FROM tblAuftraege WHERE AufID = ?", id ) );
            assertEquals( "1", query( "SELECT COUNT(*) FROM tblRealisierung WHERE AktID = -1 AND OrgBunID = ?", id ) );
        }
        assertEquals( "1", query( "SELECT subAuftraege FROM tblBuendel WHERE BunID = ?", ids[0] ) );
    }
}
