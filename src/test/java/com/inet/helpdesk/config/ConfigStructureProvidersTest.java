/*
 * Drives the plug-in's configuration pages over HTTP on the shared TestServer as the master
 * account: it lists pages, reads values, runs page actions, saves values and checks that saves
 * reach the configuration or the database. Every request goes through config, which fails the test
 * on any status other than 200. A refused value therefore comes back as an entry keyed by the
 * field in a 200 answer, while an accepted save answers the empty list "[]". A few tests call the
 * list converters directly without HTTP. The class as a whole is bounded by a ten-minute timeout
 * that runs on a separate thread.
 */
package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.plugin.host.TestServer;
import com.inet.plugin.host.TestServer.Answer;

/**
 * The configuration pages of the plug-in read and saved through its structure providers, as the platform's
 * configuration engine (the launcher's /config) drives them.
 */
@Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
class ConfigStructureProvidersTest
{
    /**
     * The page is appended to /config, so an empty page asks for the list of pages. The body may
     * be null for a GET, and it is also the assertion message, so a failure shows the server's
     * answer.
     */
    private static Answer config( String method, String page, String body ) throws Exception
    {
        Answer answer = TestServer.get().request( method, "/config" + page, body, TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );
        return answer;
    }

    @Test
    void pagesAndTheirValues() throws Exception
    {
        // The page keys are found as plain JSON text in the answer instead of parsing it.
        String pages = config( "GET", "", null ).body();
        for( String page : new String[] { "configuration.server.categorygroup.system", "configuration.server.categorygroup.communication",
                                          "configuration.ticket.ticketvalues", "configuration.ticket.ticketsettings", "configuration.autotext" } ) {
            assertTrue( pages.contains( "\"key\":\"" + page + "\"" ), page );
        }
        // the database settings of the server, the priorities from the database
        assertTrue( config( "GET", "/configuration.server.categorygroup.system", null ).body().contains( "\"key\":\"HDSCatalog\",\"type\":\"SimpleText\",\"label\":\"Catalog\",\"value\":\"" + TestServer.DATABASE + "\"" ) );
        // The ticket values page is filled from the database, so the priority named Normal appears
        // among its values.
        assertTrue( config( "GET", "/configuration.ticket.ticketvalues", null ).body().contains( "\"PriBezeichnung\":\"Normal\"" ) );
    }

    @Test
    void databaseTest() throws Exception
    {
        // An action is called as page/action/actionkey on the page that owns it.
        String page = "/configuration.server.categorygroup.system/action/helpdesk.db.testdb";
        // An empty body tests the saved settings and is Valid; overriding HDSCatalog with a
        // catalog name that is not there makes the same action answer Invalid.
        assertTrue( config( "POST", page, "{}" ).body().contains( "\"type\":\"Valid\"" ) );
        assertTrue( config( "POST", page, "{\"HDSCatalog\":\"dbu_j5_missing\"}" ).body().contains( "\"type\":\"Invalid\"" ) );
    }

    @Test
    void testAllMailAccounts() throws Exception
    {
        // the accounts come back with the result of their test, to be shown again
        String answer = config( "POST", "/configuration.server.categorygroup.communication/action/helpdesk.testallemailaccounts.ok", "{}" ).body();
        // The accounts come back as one JSON string, so the value of mail.accounts starts with the
        // opening of an array of objects.
        assertTrue( answer.contains( "\"type\":\"Reload\"" ) && answer.contains( "\"mail.accounts\":\"[{" ), answer );
    }

    @Test
    void companyAddressReachesTheDatabase() throws Exception
    {
        // An empty list means the save was accepted; the value is then read straight from
        // tblOptionen to see that it reached the database.
        assertEquals( "[]", config( "POST", "/configuration.server.categorygroup.system", "{\"default.company.description\":\"Example Ltd, Main Street 1\"}" ).body() );
        try( Connection con = TestServer.get().connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT Firma FROM tblOptionen" ) ) {
            assertTrue( rs.next() );
            assertEquals( "Example Ltd, Main Street 1", rs.getString( 1 ) );
        }
    }

    @Test
    void refusesInvalidValues() throws Exception
    {
        // a category of the advanced view, saved without it
        String timer = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.MAIL_TIMER );
        // 500 is refused: the answer names mail.timer, and the value read again below must still
        // equal the one saved before the request.
        String answer = config( "POST", "/configuration.server.categorygroup.communication", "{\"mail.timer\":\"500\"}" ).body();
        assertTrue( answer.contains( "\"key\":\"mail.timer\"" ), answer );
        assertEquals( timer, ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.MAIL_TIMER ) );

        // a row of a list is checked as the values of its row dialog
        String row = "{\"id\":\"-1\",\"Betreff\":\"" + "x".repeat( 58 ) + "\",\"absender\":\"not-an-address\",\"ParentID\":\"0\",\"ResID\":\"0\",\"UserInVis\":\"false\",\"isNewlyCreated\":\"true\"}";
        // The row carries a subject of 58 characters and a sender that is not an address, and each
        // of the two fields is reported under its own key.
        answer = config( "POST", "/configuration.ticket.ticketvalues", "{\"Categories\":[" + row + "]}" ).body();
        assertTrue( answer.contains( "\"key\":\"Betreff\"" ) && answer.contains( "\"key\":\"absender\"" ), answer );
    }

    @Test
    void saveTicketSettingsAndValues() throws Exception
    {
        TestServer.get(); // it sets the data folder of the configuration
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        // CLIENT_START_OPTION is a bit mask, and bit 32 is the option set through the page field
        // clientstartoption.32.
        int options = Integer.parseInt( current.get( HDConfigKeys.CLIENT_START_OPTION ) );
        // The field is sent as the inverse of the current bit, so the saved mask must differ in
        // exactly that bit: with options 5 the bit is clear, true is sent and 5 ^ 32 = 37 is
        // expected.
        assertEquals( "[]", config( "POST", "/configuration.ticket.ticketsettings", "{\"default.resubmission.days\":\"9\",\"clientstartoption.32\":\"" + ( ( options & 32 ) == 0 ) + "\"}" ).body() );
        assertEquals( "9", current.get( "default.resubmission.days" ) );
        assertEquals( options ^ 32, Integer.parseInt( current.get( HDConfigKeys.CLIENT_START_OPTION ) ) );

        // out of range: refused, nothing saved
        assertTrue( config( "POST", "/configuration.ticket.ticketsettings", "{\"default.resubmission.days\":\"0\"}" ).body().contains( "\"key\":\"default.resubmission.days\"" ) );
        // The earlier save of 9 stays after the refused 0, so a refusal writes nothing.
        assertEquals( "9", current.get( "default.resubmission.days" ) );

        assertEquals( "[]", config( "POST", "/configuration.ticket.ticketvalues", "{\"warningthreshold.red.escalation\":\"5\"}" ).body() );
        // The integer 5 that is typed in is stored as the decimal text 5.0.
        assertEquals( "5.0", current.get( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD ) );
        // a threshold left blank
        assertEquals( "[]", config( "POST", "/configuration.ticket.ticketvalues", "{\"warningthreshold.red.deadline\":\"\"}" ).body() );
    }

    @Test
    void mailAccountTakesThePortOfItsProtocol() throws Exception
    {
        TestServer.get();
        // The second argument passes each key through unchanged. The account's protocol is IMAP,
        // so portIMAP 1143 is used rather than the general port 143.
        EmailAccountList accounts = EmailAccountListConfigProperty.convertToList( "[{\"account\":\"port\",\"protocol\":\"IMAP\",\"port\":\"143\",\"portIMAP\":\"1143\",\"priority\":\"0\",\"category\":\"\"}]", key -> key[0] );
        assertEquals( 1143, accounts.get( 0 ).getPort() );
    }

    @Test
    void databaseTakesThePortOfItsDriver()
    {
        // As with mail accounts, the port of the driver (portmysql 3307) is used over the general
        // port 3306.
        DatabaseConfigInfoList databases = DatabaseConfigInfoListConfigProperty.convertToList( "[{\"dbName\":\"DB1\",\"password\":\"\",\"driver\":\"mysql\",\"port\":\"3306\",\"portmysql\":\"3307\"}]" );
        assertEquals( "3307", databases.get( 0 ).getPort() );
    }

    @Test
    void newParentAndChildCategoryInOneSave() throws Exception
    {
        // the page's list of categories as the client has it, with a new parent and a new child of it (negative ids)
        ConfigStructureSettings settings = new ConfigStructureSettings( ConfigurationManager.getInstance().getCurrent(), new Properties(), Locale.ENGLISH );
        // The current list is copied so the two new rows can be added before it is sent back
        // whole.
        List<Object> categories = new ArrayList<>( (List<?>)CategoryListConfigProperty.getObjectListValue( settings, key -> key[0] ) );
        // nanoTime makes the subject unique, so the queries below find only the rows of this run.
        String parent = "Parent " + System.nanoTime();
        categories.add( Map.of( "id", "-1", "Betreff", parent, "ParentID", "", "ResID", "0" ) );
        // The child refers to its parent by the negative id -1, which the save has to turn into
        // the parent's real BetID.
        categories.add( Map.of( "id", "-2", "Betreff", parent + " child", "ParentID", "-1", "ResID", "0" ) );
        assertEquals( "[]", config( "POST", "/configuration.ticket.ticketvalues", new Gson().toJson( Map.of( "Categories", categories ) ) ).body() );
        int parentId = TestServer.get().query( "SELECT BetID FROM tblBetreffs WHERE Betreff = ?", parent );
        assertTrue( parentId > 0 );
        // The child's stored ParentID must equal the real id given to the new parent in the same
        // save.
        assertEquals( parentId, TestServer.get().query( "SELECT ParentID FROM tblBetreffs WHERE Betreff = ?", parent + " child" ) );
    }

    @Test
    void priorityKeepsTheIdTypedOnThePage() throws Exception
    {
        String name = "j18 " + System.nanoTime();
        JsonObject values = new JsonObject();
        StringBuilder priorities = new StringBuilder( "[" );
        // The last priority is given the explicit id 50 next to the three existing ones.
        for( String priority : new String[] { "1,Low", "2,Normal", "3,High", "50," + name } ) {
            String[] idAndName = priority.split( "," );
            priorities.append( "{\"id\":\"" + idAndName[0] + "\",\"PriBezeichnung\":\"" + idAndName[1] + "\",\"EskaZeit\":\"0\",\"DeadLine\":\"0\"}," );
        }
        // Priorities is sent as a JSON string that holds the array, and substring drops the
        // trailing comma left by the loop.
        values.addProperty( "Priorities", priorities.substring( 0, priorities.length() - 1 ) + "]" );
        assertEquals( "[]", config( "POST", "/configuration.ticket.ticketvalues", values.toString() ).body() );
        // The new priority must be stored under 50 rather than under an id the database would
        // choose.
        assertEquals( 50, TestServer.get().query( "SELECT PriID FROM tblPrioritaeten WHERE PriBezeichnung = ?", name ), "the id typed on the page" );
    }
}
