package com.inet.helpdesk.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.google.gson.JsonParser;
import com.inet.helpdesk.ticketmanager.adapt.UpdateTicketCommandFactory;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.host.TestServer;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import srv.ServerUtilities;

/**
 * The ticket write commands of Processing (/rpc/com.inet.helpdesk.shared.communication.Processing/...) as the master
 * account.
 */
@Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
public class ProcessingImpTest
{
    /** The path of the Processing commands. */
    public static final String PROCESSING = "com.inet.helpdesk.shared.communication.Processing/";

    /**
     * @param actionId the action of the step
     * @param ticketId the ticket
     * @param minutes the duration of the step
     * @param displayName the name of the step's editor
     * @param text the text of the step
     * @return a ReaStepData of the master account as JSON
     * @throws Exception if the master's user id cannot be read
     */
    public static String step( int actionId, int ticketId, int minutes, String displayName, String text ) throws Exception
    {
        long now = System.currentTimeMillis();
        return "{\"actionId\":" + actionId + ",\"bunId\":" + ticketId + ",\"slaveId\":" + ticketId + ",\"von\":" + (now - minutes * 60_000L) + ",\"bis\":" + now
                        + ",\"userID\":" + master()
                        + ",\"displayName\":\"" + displayName + "\",\"was\":\"" + text + "\"}";
    }

    /**
     * Creates a ticket of the master account through Processing.createTicket.
     * @param subject the subject and text
     * @param more more fields of NewTicketData, e.g. ",\"deadline\":1" or ""
     * @return the ticket id
     * @throws Exception if it fails
     */
    public static int createTicket( String subject, String more ) throws Exception
    {
        String ticket = "{\"status\":100,\"userId\":" + master()
                        + ",\"priorityId\":2,\"subject\":\"" + subject + "\",\"ticketText\":\"" + subject + "\"" + more + "}";
        String answer = TestServer.get().rpc( PROCESSING + "createTicket", "[" + ticket + "," + step( -4, 0, 0, "Master", subject ) + "]" );
        return JsonParser.parseString( answer ).getAsJsonObject().get( "bunId" ).getAsInt();
    }

    /**
     * @return the id of a new resource, created as the platform's users and groups manager does
     */
    public static int createResource()
    {
        UserGroupManager groups = UserGroupManager.getInstance();
        GUID group = groups.createGroup( "Support " + System.nanoTime(), HDUsersAndGroups.RESOURCE, null );
        return groups.getGroup( group ).getValue( HDUsersAndGroups.RES_FIELD_ID );
    }

    /**
     * @return the UsrID of the master account
     * @throws Exception if it cannot be read
     */
    public static String master() throws Exception
    {
        return query( "SELECT UsrID FROM tblUser WHERE UserUUID = ?", "sys01masteraccount0000000" );
    }

    /**
     * @param sql a query of one value with one parameter
     * @param param the parameter
     * @return the value of the first row as text, null if there is none
     * @throws Exception if it fails
     */
    public static String query( String sql, Object param ) throws Exception
    {
        try( Connection con = TestServer.get().connection(); PreparedStatement st = con.prepareStatement( sql ) ) {
            st.setObject( 1, param );
            try( ResultSet rs = st.executeQuery() ) {
                return rs.next() ? rs.getString( 1 ) : null;
            }
        }
    }

    @Test
    void createStepEditAndFill() throws Exception
    {
        TestServer server = TestServer.get();
        int id = createTicket( "Printer jammed", ",\"resourceId\":" + createResource() );
        assertEquals( "Printer jammed", query( "SELECT DerBetreff FROM tblAuftraege WHERE AufID = ?", id ) );

        // a step, then the named command with the editor, the ticket, the current and the step's user and the bundle
        ServerUtilities.getJJServer().addCommand( "ProcessingImpTest", new UpdateTicketCommandFactory(
                        "UPDATE tblBuendel SET Bearbeiter = ?, Anmerkung = CONCAT(?, ';', ?, ';', ?) WHERE BunID = ?" ) );
        String stepId = server.rpc( PROCESSING + "insertProcessingStep", "[\"ProcessingImpTest\"," + step( 1, id, 90, "Supporter", "paper removed" ) + "]" );
        String master = master();
        assertEquals( "Supporter " + id + ";" + master + ";" + master + " 90",
                      query( "SELECT CONCAT(Bearbeiter, ' ', Anmerkung, ' ', SummeZeit) FROM tblBuendel WHERE BunID = ?", id ) );
        int reaId = JsonParser.parseString( stepId ).getAsJsonObject().get( "o" ).getAsInt();
        assertEquals( "paper removed", query( "SELECT was FROM tblRealisierung WHERE ReaID = ?", reaId ) );

        assertEquals( "true", server.rpc( PROCESSING + "updateReastepText", "[" + reaId + ",\"paper and toner removed\",false]" ) );
        assertEquals( "paper and toner removed", query( "SELECT was FROM tblRealisierung WHERE ReaID = ?", reaId ) );
        assertEquals( "1", query( "SELECT COUNT(*) FROM tblRealisierung WHERE AktID = -22 AND BunID = ?", id ) );

        assertEquals( "\"Printer jammed / Master / ?nothing?\"",
                      server.rpc( PROCESSING + "fillAutoTextPlaceholders", "[\"{subject} / {currentuser.displayname} / {nothing}\"," + id + ",null]" ) );
        // braces in a filled in value are text, not a placeholder
        int braces = createTicket( "Toner {black} empty", "" );
        assertEquals( "\"Toner {black} empty\"", server.rpc( PROCESSING + "fillAutoTextPlaceholders", "[\"{subject}\"," + braces + ",null]" ) );
        assertEquals( "null", server.rpc( PROCESSING + "executeStatusTriggerIfActionDidNotChangeStatus", "[" + id + ",1]" ) );
        assertEquals( "null", server.rpc( PROCESSING + "executeSendAutomail", "[" + id + ",\"a@example.org\",10]" ) );
        assertEquals( "null", server.rpc( PROCESSING + "executeSendAutomailAndNotifyResource", "[" + id + ",10,\"a@example.org\"," + master + "]" ) );

        // a workflow ticket whose initial step has no user
        String workflowStep = step( -4, 0, 0, "Workflow", "next task" ).replace( ",\"userID\":" + master, "" );
        String answer = server.rpc( PROCESSING + "createTicket", "[{\"status\":100,\"userId\":" + master + ",\"priorityId\":2,\"workflowId\":" + id
                        + ",\"subject\":\"next task\",\"ticketText\":\"next task\"}," + workflowStep + "]" );
        int task = JsonParser.parseString( answer ).getAsJsonObject().get( "bunId" ).getAsInt();
        assertEquals( String.valueOf( id ), query( "SELECT WFID FROM tblAuftraege WHERE AufID = ?", task ) );
    }

    @Test
    void stepNamingChangeActionRecordsTheEditorOnTheTicket() throws Exception
    {
        TestServer server = TestServer.get();
        int id = createTicket( "Keyboard sticks", "" );
        server.rpc( PROCESSING + "insertProcessingStep", "[\"ChangeAction\"," + step( 1, id, 0, "Second level", "keys cleaned" ) + "]" );
        try( Connection con = server.connection(); PreparedStatement st = con.prepareStatement( "SELECT Bearbeiter, LastEditorID FROM tblBuendel WHERE BunID = ?" ) ) {
            st.setInt( 1, id );
            try( ResultSet rs = st.executeQuery() ) {
                rs.next();
                assertArrayEquals( new String[] { "Second level", master() }, new String[] { rs.getString( 1 ), rs.getString( 2 ) } );
            }
        }
    }

    @Test
    void authorizeStepKeepsTheProcessStartDate() throws Exception
    {
        TestServer server = TestServer.get();
        int id = createTicket( "New laptop", "" );
        try( Connection con = server.connection(); PreparedStatement st = con.prepareStatement( "UPDATE tblBuendel SET ProID = 1, ProcessStartDate = ? WHERE BunID = ?" ) ) {
            st.setTimestamp( 1, Timestamp.valueOf( "2026-01-05 08:00:00" ) );
            st.setInt( 2, id );
            st.executeUpdate();
        }
        // the editor "HelpDesk" writes the step only
        server.rpc( PROCESSING + "insertProcessingStep", "[null," + step( 5, id, 0, "HelpDesk", "authorized" ) + "]" );
        assertEquals( "2026-01-05 08:00:00", query( "SELECT ProcessStartDate FROM tblBuendel WHERE BunID = ?", id ) );
    }

    @Test
    void reactivateDeletedTicket() throws Exception
    {
        TestServer server = TestServer.get();
        int id = createTicket( "Screen flickers", "" );
        String master = master();
        server.rpc( "com.inet.helpdesk.shared.communication.ServerDataAccess/checkUpdateState", "[{\"UsrID\":\"" + master + "\",\"hdsession\":\"4711\"}]" );
        server.rpc( "com.inet.helpdesk.shared.communication.DeleteTickets/executeDelete", "[[" + id + "],true,4711,\"gone\"]" );
        assertEquals( "400", query( "SELECT Status FROM tblBuendel WHERE BunID = ?", id ) );

        String answer = server.rpc( PROCESSING + "reactivateTicket", "[" + step( -2, id, 0, "Master", "back again" ) + ",-1,103,false,4711]" );
        assertEquals( "103", query( "SELECT Status FROM tblBuendel WHERE BunID = ?", id ) );
        String reaId = query( "SELECT ReaID FROM tblRealisierung WHERE AktID = -2 AND BunID = ?", id );
        assertEquals( reaId, JsonParser.parseString( answer ).getAsJsonArray().get( 0 ).getAsString() );

        // a ticket that is not closed is left as it is
        answer = server.rpc( PROCESSING + "reactivateTicket", "[" + step( -2, id, 0, "Master", "once more" ) + ",-1,100,false,null]" );
        assertEquals( 0, JsonParser.parseString( answer ).getAsJsonArray().get( 0 ).getAsInt() );
        assertArrayEquals( new String[] { "103", "1" }, new String[] { query( "SELECT Status FROM tblBuendel WHERE BunID = ?", id ),
                        query( "SELECT COUNT(*) FROM tblRealisierung WHERE AktID = -2 AND BunID = ?", id ) } );
    }
}
