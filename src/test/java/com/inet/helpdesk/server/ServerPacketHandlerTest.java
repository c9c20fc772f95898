/*
 * Calls ServerDataAccess methods over the test server's /rpc endpoint as the master account and
 * checks the JSON answers. It covers server settings and licence fields on a server without a
 * licence, the heartbeat method checkUpdateState, the ticket lock holder, field information, and
 * the timeline built from a ticket's deadline. Tickets, resources and steps come from the helpers
 * of ProcessingImpTest. A second client on the legacy socket port sends a message that the
 * heartbeat must deliver.
 */
package com.inet.helpdesk.server;

import static com.inet.helpdesk.data.ProcessingImpTest.PROCESSING;
import static com.inet.helpdesk.data.ProcessingImpTest.createResource;
import static com.inet.helpdesk.data.ProcessingImpTest.createTicket;
import static com.inet.helpdesk.data.ProcessingImpTest.master;
import static com.inet.helpdesk.data.ProcessingImpTest.query;
import static com.inet.helpdesk.data.ProcessingImpTest.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.jj.srv.JJClient;
import com.inet.plugin.host.TestServer;

import srv.KonnektorPort;

/**
 * ServerDataAccess through /rpc as the master account: settings, the client's heartbeat, lock holder, field settings
 * and timelines.
 */
@Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
class ServerPacketHandlerTest
{
    /**
     * Prefix of every RPC path used here; the method name is appended.
     */
    private static final String SERVER = "com.inet.helpdesk.shared.communication.ServerDataAccess/";

    /**
     * Sends the JSON argument array to the named method and parses the answer as a JSON object.
     * getAsJsonObject throws if the answer is not an object.
     */
    private static JsonObject call( String method, String args ) throws Exception
    {
        return JsonParser.parseString( TestServer.get().rpc( SERVER + method, args ) ).getAsJsonObject();
    }

    @Test
    void settingsHeartbeatLockAndFields() throws Exception
    {
        // no licence: no users
        assertEquals( "0", call( "getServerSettings", "[]" ).get( "MaxUsers" ).getAsString() );

        int id = createTicket( "Mouse lost", "" );
        String master = master();
        // the client opens the ticket and asks for the licence data and the list versions
        JsonObject answers = call( "checkUpdateState", "[{\"UsrID\":\"" + master + "\",\"hdsession\":\"4713\",\"DIALOG101\":\"" + id
                        + "\",\"licencedata\":\"0\",\"DIALOG103\":\"0\",\"DIALOG2\":\"0\"}]" );
        // The heartbeat above sent the ticket id as DIALOG101, and every other value as a string,
        // "0" included.
        assertEquals( "0", answers.get( "NamedUsersLicence" ).getAsString() );
        assertNotNull( answers.get( "DIALOG103" ) );
        assertNotNull( answers.get( "DIALOG2" ) );
        // The lock holder comes back as a JSON string, hence the quotes; the master became the
        // holder through the checkUpdateState call above.
        assertEquals( "\"Master\"", TestServer.get().rpc( SERVER + "getTicketLockHolder", "[" + id + "]" ) );

        // a message of another client's session (legacy socket command) comes with the next heartbeat, once
        JJClient.awaitListening( KonnektorPort.get() );
        // The socket client is closed by try-with-resources right after its single update, before
        // the heartbeats ask for the message.
        try( JJClient client = new JJClient( KonnektorPort.get() ) ) {
            client.login( "HDS", "heartbeattest" );
            // The update must report one affected item. Its last argument is 4713, the session id
            // that the heartbeats below send.
            assertEquals( 1, client.update( "MultiMessage", 4714, 1, "Master", 0L, "Lunch at noon", "4713" ) );
        }
        // Same user and session as before, but without dialog values, so only pending messages are
        // asked for.
        String heartbeat = "[{\"UsrID\":\"" + master + "\",\"hdsession\":\"4713\"}]";
        assertTrue( call( "checkUpdateState", heartbeat ).get( "MESSAGE_TO_DELIVER0" ).getAsString().contains( "Lunch at noon" ) );
        assertNull( call( "checkUpdateState", heartbeat ).get( "MESSAGE_TO_DELIVER0" ) );

        // The answer must echo the requested language.
        assertEquals( "en", call( "getFieldInformation", "[\"en\"]" ).get( "language" ).getAsString() );
    }

    @Test
    void timelineOfDeadline() throws Exception
    {
        int resource = createResource();

        // Three days ahead in milliseconds: 3 * 24 * 3600000 = 259200000.
        long deadline = System.currentTimeMillis() + 3 * 24 * 3600_000L;
        int id = createTicket( "Server update", ",\"resourceId\":" + resource + ",\"deadline\":" + deadline );
        // dispatched by the authorize step
        TestServer.get().rpc( PROCESSING + "insertProcessingStep", "[\"\"," + step( 5, id, 0, "HelpDesk", "to support" ) + "]" );

        JsonArray timelines = JsonParser.parseString( TestServer.get().rpc( SERVER + "getTimelinesForTicket", "[[" + id + "]]" ) ).getAsJsonArray();
        assertEquals( 1, timelines.size(), timelines.toString() );
        // Both sides are cut to whole seconds, so a target time stored without milliseconds still
        // matches.
        assertEquals( deadline / 1000, timelines.get( 0 ).getAsJsonObject().get( "targetTime" ).getAsLong() / 1000 );
    }
}
