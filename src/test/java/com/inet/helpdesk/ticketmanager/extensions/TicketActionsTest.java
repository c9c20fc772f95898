/*
 * Drives the ticket manager's action extensions against the shared test server, mostly as a client
 * would. Tickets are created and actions applied through the web API as the master account, and
 * bundling goes through the BundleTickets RPC method. Unbundling, ticket data updates and the
 * system's deadline action are called directly on TicketManager's manipulator inside a
 * UserAccountScope. Results are read from tblAuftraege, tblBuendel and tblRealisierung through
 * number() and text(). Each test creates its own tickets and resources, and the one configuration
 * change is undone in a finally block.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.host.TestServer;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The ticket actions' extensions, driven as a client does: the master account applies actions through the web API
 * (ticket/&lt;id&gt;/apply) and bundles through the RPC interface BundleTickets; the results are read from the database.
 */
class TicketActionsTest
{
    /**
     * Set once in start() before any test; all static helpers use it.
     */
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception
    {
        server = TestServer.get();
    }

    @Test
    void escalateMovesTheTicketAndItsBundleSlavesToTheTargetResource() throws Exception
    {
        GUID first = resource();
        GUID second = resource();
        int master = create();
        int slave = create();
        assertEquals( 403, apply( master, 8, escalation( second, "", true ) ).code(), "an inquiry is not escalated" );
        // Each ticket first gets action 5 toward the first resource, and its ResID must then equal
        // that resource's numeric id.
        for( int ticket : new int[] { master, slave } ) {
            assertEquals( 200, apply( ticket, 5, escalation( first, "", true ) ).code() );
            assertEquals( HDUsersAndGroups.getResourceId( first ), number( "SELECT ResID FROM tblAuftraege WHERE AufID = ?", ticket ) );
        }
        // Bundles the slave into the master; afterwards the slave's BunID must be the master's id.
        server.rpc( "com.inet.helpdesk.shared.communication.BundleTickets/executeBundlingTickets", "[" + master + ",\"" + slave + "\",false,0]" );
        assertEquals( master, number( "SELECT BunID FROM tblAuftraege WHERE AufID = ?", slave ) );

        // The status is read before the second escalation. That escalation passes
        // changeTicketStatus false and lists the slave in slaveTicketIDs, so both tickets must
        // move to the second resource while the status stays.
        int status = number( "SELECT Status FROM tblBuendel WHERE BunID = ?", master );
        assertEquals( 200, apply( master, 8, escalation( second, String.valueOf( slave ), false ) ).code() );
        for( int ticket : new int[] { master, slave } ) {
            assertEquals( HDUsersAndGroups.getResourceId( second ), number( "SELECT ResID FROM tblAuftraege WHERE AufID = ?", ticket ) );
        }
        assertEquals( status, number( "SELECT Status FROM tblBuendel WHERE BunID = ?", master ), "the status is kept" );
    }

    @Test
    void closeSetsAndReactivateClearsTheCloseDate() throws Exception
    {
        int ticket = create();
        // The inquiry first gets action 5, as in the other tests; that answer is not checked.
        apply( ticket, 5, escalation( resource(), "", true ) );
        // Action 2 must set Status to 300 and fill CloseDate; action -2 must then bring the status
        // below 300 and clear CloseDate.
        assertEquals( 200, apply( ticket, 2, "" ).code() );
        assertEquals( 300, number( "SELECT Status FROM tblBuendel WHERE BunID = ?", ticket ) );
        assertNotNull( text( "SELECT CloseDate FROM tblBuendel WHERE BunID = ?", ticket ) );

        assertEquals( 200, apply( ticket, -2, "" ).code() );
        assertTrue( number( "SELECT Status FROM tblBuendel WHERE BunID = ?", ticket ) < 300 );
        assertNull( text( "SELECT CloseDate FROM tblBuendel WHERE BunID = ?", ticket ) );
    }

    @Test
    void appointmentAndResubmissionNeedADateInTheFuture() throws Exception
    {
        int ticket = create();
        apply( ticket, 5, escalation( resource(), "", true ) );
        // One day ahead: now plus 86_400_000 ms, sent as a string of epoch milliseconds.
        String future = "\"processingtimeextension.appointment\":\"" + (System.currentTimeMillis() + 86_400_000L) + "\"";
        assertEquals( 500, apply( ticket, 10, "" ).code(), "an appointment without a date" );
        assertEquals( 200, apply( ticket, 10, future ).code() );
        assertNotNull( text( "SELECT TerminVereinbarung FROM tblBuendel WHERE BunID = ?", ticket ) );

        // 1000 ms after the epoch lies in the past, so resubmission fails and WiedervorlageDatum
        // stays empty.
        assertEquals( 500, apply( ticket, -3, "\"processingtimeextension.appointment\":\"1000\"" ).code(), "a resubmission in the past" );
        assertNull( text( "SELECT WiedervorlageDatum FROM tblBuendel WHERE BunID = ?", ticket ) );
        assertEquals( 200, apply( ticket, -3, future ).code() );
        // After a successful resubmission the status is 150.
        assertEquals( 150, number( "SELECT Status FROM tblBuendel WHERE BunID = ?", ticket ) );
        assertNotNull( text( "SELECT WiedervorlageDatum FROM tblBuendel WHERE BunID = ?", ticket ) );

        // Action -25 must clear the appointment date that action 10 set.
        assertEquals( 200, apply( ticket, -25, "" ).code() );
        assertNull( text( "SELECT TerminVereinbarung FROM tblBuendel WHERE BunID = ?", ticket ) );
    }

    @Test
    void unbundleGivesTheSlaveItsOwnBundleAgain() throws Exception
    {
        int master = create();
        int first = create();
        int second = create();
        GUID resource = resource();
        for( int ticket : new int[] { master, first, second } ) {
            apply( ticket, 5, escalation( resource, "", true ) );
        }
        // first and second are both bundled into master, passed together as one comma-separated
        // string.
        server.rpc( "com.inet.helpdesk.shared.communication.BundleTickets/executeBundlingTickets", "[" + master + ",\"" + first + "," + second + "\",false,0]" );

        // as the legacy client's command "entbuendeln" does it for the logged-in user
        try( UserAccountScope scope = UserAccountScope.create( UserManager.MASTER_ACCOUNT_ID ) ) {
            // A new ticket that is not in master's bundle is refused with
            // IllegalArgumentException.
            assertThrows( IllegalArgumentException.class, () -> TicketManager.getManipulator().unbundleTickets( master, Arrays.asList( create() ) ) );
            TicketManager.getManipulator().unbundleTickets( master, Arrays.asList( first ) );
        }
        // first gets its own bundle again (its BunID is its own id), second stays in master's, and
        // first's bundle gets one step row with AktID -13.
        assertEquals( first, number( "SELECT BunID FROM tblAuftraege WHERE AufID = ?", first ) );
        assertEquals( master, number( "SELECT BunID FROM tblAuftraege WHERE AufID = ?", second ) );
        assertEquals( 1, number( "SELECT COUNT(*) FROM tblRealisierung WHERE BunID = ? AND AktID = -13", first ) );
    }

    @Test
    void priorityChangeRecalculatesTheDeadlineIfTheOptionIsSet() throws Exception
    {
        // A new priority with a unique name; the deadline must be derived from it only while
        // OPTION_PRIO_DEADLINE_RESET is set.
        int priority = PriorityManager.getInstance().add( new PriorityVO( 60, "j7 " + System.nanoTime(), 0, 2, null ) );
        int ticket = create();
        apply( ticket, 5, escalation( resource(), "", true ) );
        // A fresh ticket has no DeadlineZeit, so any value later comes from the priority change.
        assertNull( text( "SELECT DeadlineZeit FROM tblAuftraege WHERE AufID = ?", ticket ) );

        Configuration config = ConfigurationManager.getInstance().getCurrent();
        String options = config.get( HDConfigKeys.CLIENT_START_OPTION );
        MutableTicketData data = new MutableTicketData();
        data.put( Tickets.FIELD_PRIORITY_ID, priority );
        // as the clients' ticket editing does it for the logged-in user
        try( UserAccountScope scope = UserAccountScope.create( UserManager.MASTER_ACCOUNT_ID ) ) {
            // The option is a bit of CLIENT_START_OPTION's integer: & ~flag clears it, and | flag
            // below sets it.
            config.put( HDConfigKeys.CLIENT_START_OPTION, String.valueOf( Integer.parseInt( options ) & ~ServerOptions.OPTION_PRIO_DEADLINE_RESET ) );
            TicketManager.getManipulator().updateTicketData( ticket, data );
            assertNull( text( "SELECT DeadlineZeit FROM tblAuftraege WHERE AufID = ?", ticket ), "option not set" );

            // Switching to priority 2 and back makes the last update change the priority again,
            // this time while the option is set.
            data.put( Tickets.FIELD_PRIORITY_ID, 2 );
            TicketManager.getManipulator().updateTicketData( ticket, data );
            config.put( HDConfigKeys.CLIENT_START_OPTION, String.valueOf( Integer.parseInt( options ) | ServerOptions.OPTION_PRIO_DEADLINE_RESET ) );
            data.put( Tickets.FIELD_PRIORITY_ID, priority );
            TicketManager.getManipulator().updateTicketData( ticket, data );
        } finally {
            // Puts the original option string back even if an update throws, so later tests on the
            // shared server see the original configuration.
            config.put( HDConfigKeys.CLIENT_START_OPTION, options );
        }
        assertNotNull( text( "SELECT DeadlineZeit FROM tblAuftraege WHERE AufID = ?", ticket ) );
    }

    @Test
    void deadlineReminderIsTheSystemsAction() throws Exception
    {
        int ticket = create();
        apply( ticket, 5, escalation( resource(), "", true ) );
        assertEquals( 403, apply( ticket, -5, "" ).code(), "the master may not send it" );

        // the deadline job runs as the privileged account
        try( UserAccountScope scope = UserAccountScope.create( UserManager.PRIVILEGED_ACCOUNT_ID ) ) {
            // Calls the action directly with empty step data and an empty text, in a scope of the
            // privileged account.
            TicketManager.getManipulator().applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.of( "", false ),
                                                        ActionManager.getInstance().get( -5 ), ExtensionArguments.create() );
        }
        // Afterwards the bundle's DeadLine column must hold 1.
        assertEquals( 1, number( "SELECT DeadLine FROM tblBuendel WHERE BunID = ?", ticket ) );
    }

    /**
     * @return a new resource, created as the master does in the users and groups manager
     */
    static GUID resource()
    {
        // System.nanoTime keeps the names unique; the group is created with null data.
        return UserGroupManager.getInstance().createGroup( "j7 " + System.nanoTime(), HDUsersAndGroups.RESOURCE, null );
    }

    /**
     * @return the id of a new inquiry, created through the web API
     */
    static int create() throws Exception
    {
        // The answer body is the new ticket's id as text, trimmed before parsing.
        TestServer.Answer answer = server.post( "/api/ticket/create", "{\"text\":\"j7\",\"fields\":{\"subject\":\"j7\"}}", TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );
        return Integer.parseInt( answer.body().trim() );
    }

    static TestServer.Answer apply( int ticket, int action, String extensionArguments ) throws Exception
    {
        // extensionArguments goes between braces as the content of the extensionArguments object,
        // so it must be zero or more JSON members, such as the output of escalation().
        return server.post( "/api/ticket/" + ticket + "/apply", "{\"text\":\"j7\",\"actionId\":" + action + ",\"extensionArguments\":{" + extensionArguments + "}}",
                            TestServer.master() );
    }

    /**
     * @return the extension argument of the resource actions (its value is JSON in a JSON string)
     */
    static String escalation( GUID target, String slaves, boolean changeStatus )
    {
        // Quotes are escaped once for Java and once more because the inner JSON sits in a string.
        // With slaves "12" and true, the inner value reads
        // {"targetResID":"<guid>","slaveTicketIDs":[12],"changeTicketStatus":true}.
        return "\"ticketactionextension.escalate\":\"{\\\"targetResID\\\":\\\"" + target + "\\\",\\\"slaveTicketIDs\\\":[" + slaves
                        + "],\\\"changeTicketStatus\\\":" + changeStatus + "}\"";
    }

    static int number( String sql, int id ) throws Exception
    {
        // A NULL column makes Integer.parseInt throw a NumberFormatException.
        return Integer.parseInt( text( sql, id ) );
    }

    static String text( String sql, int id ) throws Exception
    {
        // Opens a new connection for each query and binds the id as the only parameter. A query
        // without a row fails the test, with the SQL as the message.
        try( Connection con = server.connection(); PreparedStatement st = con.prepareStatement( sql ) ) {
            st.setInt( 1, id );
            try( ResultSet rs = st.executeQuery() ) {
                assertTrue( rs.next(), sql );
                return rs.getString( 1 );
            }
        }
    }
}
