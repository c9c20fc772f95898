/*
 * Integration tests for the commands on the JJ server's socket. The shared test server starts
 * once, and each test waits on nothing further. Each test opens its own logged-in client, usually
 * creates tickets through the "New_Order" update, and runs one command. It then checks the result
 * either in the rows the command returns or directly in the database through the server's
 * connection and query helpers. All tests share one server and database, so tickets created
 * earlier remain, and list checks only look for the ids a test itself created.
 */
package srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.jj.srv.JJClient;
import com.inet.jj.srv.JJClient.Named;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.host.TestServer;

/**
 * The commands that ServerInitializer registers, run by a client on the JJ server's socket of the running server.
 */
public class ServerInitializerCommandsTest
{
    /** The UsrID of the master account in a new database. */
    private static final int  MASTER = 1;

    /**
     * Set once before any test and shared by all of them, both for direct SQL checks and for HTTP
     * requests.
     */
    private static TestServer server;

    @BeforeAll
    public static void startServer() throws Exception
    {
        server = TestServer.get();
        // Blocks until the socket accepts connections, so the first client() call does not race
        // the server's startup.
        JJClient.awaitListening( KonnektorPort.get() );
    }

    private static JJClient client() throws Exception
    {
        // Every call opens a fresh connection, so callers close it with try-with-resources and no
        // session state leaks between tests.
        JJClient client = new JJClient( KonnektorPort.get() );
        client.login( "HDS", "commandstest" );
        return client;
    }

    private static int newOrder( JJClient client, String subject ) throws Exception
    {
        // The master account is both the user and the producer, with status 100. The value
        // returned by the update is used by every caller as the new ticket's AufID.
        return client.update( "New_Order", new Named( "UsrID", MASTER ), new Named( "producer", MASTER ), new Named( "Status", 100 ),
                              new Named( "Betreff", subject ), new Named( "Auftrag", "Created on the socket" ) );
    }

    private static Object bundleColumn( String column, int ticketId ) throws Exception
    {
        // The column text is pasted into the SQL, so callers can pass a qualified expression such
        // as "tblAuftraege.BetID". The join reads the bundle row that belongs to the given ticket.
        try( Connection con = server.connection();
                        PreparedStatement st = con.prepareStatement( "SELECT " + column + " FROM tblBuendel, tblAuftraege WHERE tblBuendel.BunID = tblAuftraege.BunID AND AufID = ?" ) ) {
            st.setInt( 1, ticketId );
            try( ResultSet rs = st.executeQuery() ) {
                // Fails the test, naming the ticket, when the ticket has no joined bundle row.
                assertTrue( rs.next(), "ticket " + ticketId );
                return rs.getObject( 1 );
            }
        }
    }

    @Test
    public void namedQueryFromTblQueries() throws Exception
    {
        try( JJClient client = client() ) {
            JJClient.Rows rows = client.query( "OptionenUtil" );
            // The named query's columns come from the server: exactly one row, with a fixed
            // release number and the server's current time.
            assertEquals( List.of( 252 ), rows.column( "Release" ) );
            assertInstanceOf( Timestamp.class, rows.column( "ServerTime" ).get( 0 ) );
        }
    }

    @Test
    public void offeneListsOpenInquiries() throws Exception
    {
        try( JJClient client = client() ) {
            int id = newOrder( client, "Open inquiry" );
            List<Object> ids = client.query( "offene", new Named( "usrID", MASTER ), new Named( "sessionID", 0 ) ).column( "AufID" );
            assertTrue( ids.contains( id ), ids.toString() );
        }
    }

    @Test
    public void adminEditIoListsDispatchedTickets() throws Exception
    {
        try( JJClient client = client() ) {
            int id = newOrder( client, "Dispatched on the socket" );
            // A freshly created ticket is not yet dispatched, so it must be absent before the
            // update and present after it.
            assertFalse( client.query( "AdminEdit_IO" ).column( "AufID" ).contains( id ) );
            // as the client dispatches: the SQL body, the ticket id, the user id, no text change, then the parameters
            assertEquals( 1, client.update( "MetaUpdateCommand", "tblAuftraege SET AutorisierenReaID = ? WHERE AufID = ?", id, MASTER, false, 0, id ) );
            assertTrue( client.query( "AdminEdit_IO" ).column( "AufID" ).contains( id ) );
        }
    }

    @Test
    public void setStatusAndTime() throws Exception
    {
        try( JJClient client = client() ) {
            int id = newOrder( client, "Status set on the socket" );
            // The arguments are the new status and then the ticket id. The row count 1 shows that
            // a single row changed, and the status itself lives on the bundle, so it is read
            // through bundleColumn.
            assertEquals( 1, client.update( "SetStatusAndTime", 101, id ) );
            assertEquals( 101, bundleColumn( "Status", id ) );
        }
    }

    @Test
    public void userSearchDataFetchesCategories() throws Exception
    {
        try( JJClient client = client() ) {
            int id = newOrder( client, "Category on the socket" );
            // the search condition that the client appends to the query
            JJClient.Rows rows = client.query( "UserSearchData", new Named( "FETCHABLE_KATEGORIEN", "AND tblAuftraege.AufID = " + id ) );
            // The appended condition narrows the query to this one ticket, so exactly one BetID is
            // expected, equal to the one stored for the ticket.
            assertEquals( Collections.singletonList( bundleColumn( "tblAuftraege.BetID", id ) ), rows.column( "BetID" ) );
        }
    }

    @Test
    public void userSearchByUserName() throws Exception
    {
        try( JJClient client = client() ) {
            // the client's user name filter, which the server turns into the ids of the matching users
            JJClient.Rows rows = client.query( "UserSearch", new Named( "where", "username like 'Master%'" ) );
            assertTrue( rows.column( "UsrID" ).contains( MASTER ), rows.column( "UsrID" ).toString() );
        }
    }

    @Test
    public void metaSelectCommand() throws Exception
    {
        try( JJClient client = client() ) {
            // the SQL body, no ticket id, no user id, then the statement's parameter
            JJClient.Rows rows = client.query( "MetaSelectCommand", "AktID, AktBezeichnung FROM tblAktionen WHERE AktID = ?", 0, 0, 4 );
            // Parameter 4 matches the primary key AktID, so exactly one row comes back.
            assertEquals( List.of( 4 ), rows.column( "AktID" ) );
        }
    }

    @Test
    public void updatableMetaSelectChangesTheTicket() throws Exception
    {
        try( JJClient client = client() ) {
            int id = newOrder( client, "Updatable on the socket" );
            // The bundle id is read straight from the database, because the updatable select
            // filters on BunID.
            int bundle = server.query( "SELECT BunID FROM tblAuftraege WHERE AufID = ?", id );
            // the SQL body, the ticket id, no user id, then the statement's parameter; one row now, so that it is the current row
            client.query( 1, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE, "MetaSelectCommand", "* FROM tblBuendel WHERE BunID = ?", id, 0, bundle );
            client.set( "BunFeld1", "quokkaburrow" );
            // After 'R' writes the changed column, the ticket search over HTTP finds the ticket by
            // the unique word, and only this ticket.
            client.call( 'R' );
            String found = server.post( "/api/ticket/search", "{\"query\":\"quokkaburrow\",\"start\":0,\"limit\":10,\"locale\":\"en\"}", TestServer.master() ).body();
            assertTrue( found.contains( "\"ticketList\":[" + id + "]" ), found );
            // Moving to an insert row and calling 'I' must be refused. The COUNT of 0 confirms
            // that no bundle with id 999 was written.
            client.call( 'M' );
            client.set( "BunID", 999 );
            client.set( "Status", 10 );
            SQLException insert = assertThrows( SQLException.class, () -> client.call( 'I' ) );
            assertTrue( insert.getMessage().contains( "Cannot use this class to insert new tickets!" ), insert.getMessage() );
            assertEquals( 0, server.query( "SELECT COUNT(*) FROM tblBuendel WHERE BunID = ?", 999 ) );

            // The same select with ticket id 0 makes the row update fail with an error naming the
            // missing ticket id parameter. BunFeld1 still holds the value from the first update.
            client.query( 1, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE, "MetaSelectCommand", "* FROM tblBuendel WHERE BunID = ?", 0, 0, bundle );
            client.set( "BunFeld1", "no ticket id" );
            SQLException e = assertThrows( SQLException.class, () -> client.call( 'R' ) );
            assertTrue( e.getMessage().contains( "META_UPDATE_PARAMETER_TICKETID" ), e.getMessage() );
            assertEquals( "quokkaburrow", bundleColumn( "BunFeld1", id ) );
        }
    }

    @Test
    public void workflowAppliedToTicketsThenAdded() throws Exception
    {
        try( JJClient client = client() ) {
            int[] parents = { newOrder( client, "Workflow parent 1" ), newOrder( client, "Workflow parent 2" ) };
            for( int parent : parents ) {
                client.query( 0, "WorkflowAnwenden", new Named( "AufID", parent ), new Named( "WorkflowId", 1 ), new Named( "UsrID", MASTER ),
                              new Named( "Linking", 0 ), new Named( "WorkflowName", "Onboarding" ), new Named( "InputTyp", "" ),
                              new Named( "ProducerID", MASTER ), new Named( "ProducerDisplay", "Master" ), new Named( "ProducerMail", null ) );
                // as the client inserts the steps: the second one follows the first
                for( int step = 1; step <= 2; step++ ) {
                    client.call( 'M' );
                    // Referenz1 is 0 for step 1 and 1 for step 2, which links the second step to
                    // the first.
                    client.set( "Referenz1", step - 1 );
                    client.set( "Referenz2", 0 );
                    client.set( "Status", 100 );
                    client.set( "Betreff", "Step " + step );
                    client.set( "html", 0 );
                    client.call( 'I' );
                }
                // 'C' closes the result set. Only then are the two steps expected as workflow rows
                // and as child tickets whose WFID is the parent.
                client.call( 'C' );
                assertEquals( 2, server.query( "SELECT COUNT(*) FROM tblWFaktiv WHERE HauptAuftrag = ?", parent ) );
                assertEquals( 2, server.query( "SELECT COUNT(*) FROM tblAuftraege WHERE WFID = ? AND AufID <> WFID", parent ) );
                // Exactly one step has no Ende1, and that is the first step. The other step's
                // Ende1 must equal the first step's TeilAuftrag, so the second step waits on the
                // first.
                int first = server.query( "SELECT TeilAuftrag FROM tblWFaktiv WHERE Ende1 IS NULL AND HauptAuftrag = ?", parent );
                assertEquals( first, server.query( "SELECT Ende1 FROM tblWFaktiv WHERE Ende1 IS NOT NULL AND HauptAuftrag = ?", parent ) );
            }
            int added = newOrder( client, "Added to the workflow" );
            // Adding an independent ticket to the first parent raises its workflow rows from 2 to
            // 3.
            client.execute( "WorkflowAdd", new Named( "HauptAuftrag", parents[0] ), new Named( "TeilAuftrag", added ) );
            assertEquals( 3, server.query( "SELECT COUNT(*) FROM tblWFaktiv WHERE HauptAuftrag = ?", parents[0] ) );
        }
    }

    @Test
    public void userTestRegistrationMeetsTheLicence() throws Exception
    {
        // The start properties are changed for the whole server, so the finally block removes the
        // setting to keep other tests unaffected.
        Properties start = ServerPluginManager.getInstance().getStartProperties();
        start.setProperty( "login.userCanRegister", "true" );
        try( JJClient client = client() ) {
            // The first answer is one row whose Name column is "access".
            assertEquals( List.of( "access" ), client.query( 1, "UserTest" ).column( "Name" ) );
            client.set( 1, "Username" );
            // Each 'R' sends a key in column 1 and a value in column 2. The user name value is
            // Base64 of its UTF-8 bytes.
            client.set( 2, Base64.getEncoder().encodeToString( "newcomer".getBytes( StandardCharsets.UTF_8 ) ) );
            client.call( 'R' );
            client.set( 1, "cmd" );
            client.set( 2, "regnew" );
            // With registration switched on, the "regnew" command still fails because of the
            // licence's user limit.
            SQLException e = assertThrows( SQLException.class, () -> client.call( 'R' ) );
            assertTrue( e.getMessage().contains( "license allows no more users" ), e.getMessage() );
        } finally {
            start.remove( "login.userCanRegister" );
        }
    }

    @Test
    public void userTestAnswersInBatchesUntilClosed() throws Exception
    {
        try( JJClient client = client() ) {
            // max rows 0: the result set never ends
            assertEquals( 2, client.query( 2, "UserTest" ).rows().size() );
            assertEquals( 3, client.fetch( 3 ).rows().size() );
            client.call( 'C' );
            // After 'C' closes the result set, a further fetch fails with SQLState 24000, the
            // standard invalid cursor state.
            assertEquals( "24000", assertThrows( SQLException.class, () -> client.fetch( 1 ) ).getSQLState() );
        }
    }
}
