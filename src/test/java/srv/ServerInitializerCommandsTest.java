package srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.jj.srv.JJClient;
import com.inet.jj.srv.JJClient.Named;
import com.inet.plugin.host.TestServer;

/**
 * The commands that ServerInitializer registers, run by a client on the JJ server's socket of the running server.
 */
public class ServerInitializerCommandsTest
{
    /** The UsrID of the master account in a new database. */
    private static final int  MASTER = 1;

    private static TestServer server;

    @BeforeAll
    public static void startServer() throws Exception
    {
        server = TestServer.get();
        JJClient.awaitListening( KonnektorPort.get() );
    }

    private static JJClient client() throws Exception
    {
        JJClient client = new JJClient( KonnektorPort.get() );
        client.login( "HDS", "commandstest" );
        return client;
    }

    private static int newOrder( JJClient client, String subject ) throws Exception
    {
        return client.update( "New_Order", new Named( "UsrID", MASTER ), new Named( "producer", MASTER ), new Named( "Status", 100 ),
                              new Named( "Betreff", subject ), new Named( "Auftrag", "Created on the socket" ) );
    }

    private static Object bundleColumn( String column, int ticketId ) throws Exception
    {
        try( Connection con = server.connection();
                        PreparedStatement st = con.prepareStatement( "SELECT " + column + " FROM tblBuendel, tblAuftraege WHERE tblBuendel.BunID = tblAuftraege.BunID AND AufID = ?" ) ) {
            st.setInt( 1, ticketId );
            try( ResultSet rs = st.executeQuery() ) {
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
            assertEquals( 1, client.update( "SetStatusAndTime", 101, id ) );
            assertEquals( 101, bundleColumn( "Status", id ) );
        }
    }

    @Test
    public void metaSelectCommand() throws Exception
    {
        try( JJClient client = client() ) {
            // the SQL body, no ticket id, no user id, then the statement's parameter
            JJClient.Rows rows = client.query( "MetaSelectCommand", "AktID, AktBezeichnung FROM tblAktionen WHERE AktID = ?", 0, 0, 4 );
            assertEquals( List.of( 4 ), rows.column( "AktID" ) );
        }
    }
}
