package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.google.gson.JsonObject;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.host.TestServer;
import com.inet.plugin.host.TestServer.Answer;

/**
 * The configuration pages of the plug-in read and saved through its structure providers, as the platform's
 * configuration engine (the launcher's /config) drives them.
 */
@Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
class ConfigStructureProvidersTest
{
    private static Answer config( String method, String page, String body ) throws Exception
    {
        Answer answer = TestServer.get().request( method, "/config" + page, body, TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );
        return answer;
    }

    @Test
    void pagesAndTheirValues() throws Exception
    {
        String pages = config( "GET", "", null ).body();
        for( String page : new String[] { "configuration.server.categorygroup.system", "configuration.server.categorygroup.communication",
                                          "configuration.ticket.ticketvalues", "configuration.ticket.ticketsettings", "configuration.autotext" } ) {
            assertTrue( pages.contains( "\"key\":\"" + page + "\"" ), page );
        }
        // the database settings of the server, the priorities from the database
        assertTrue( config( "GET", "/configuration.server.categorygroup.system", null ).body().contains( "\"key\":\"HDSCatalog\",\"type\":\"SimpleText\",\"label\":\"Catalog\",\"value\":\"" + TestServer.DATABASE + "\"" ) );
        assertTrue( config( "GET", "/configuration.ticket.ticketvalues", null ).body().contains( "\"PriBezeichnung\":\"Normal\"" ) );
    }

    @Test
    void databaseTest() throws Exception
    {
        String page = "/configuration.server.categorygroup.system/action/helpdesk.db.testdb";
        assertTrue( config( "POST", page, "{}" ).body().contains( "\"type\":\"Valid\"" ) );
        assertTrue( config( "POST", page, "{\"HDSCatalog\":\"dbu_j5_missing\"}" ).body().contains( "\"type\":\"Invalid\"" ) );
    }

    @Test
    void saveTicketSettingsAndValues() throws Exception
    {
        TestServer.get(); // it sets the data folder of the configuration
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        int options = Integer.parseInt( current.get( HDConfigKeys.CLIENT_START_OPTION ) );
        assertEquals( "[]", config( "POST", "/configuration.ticket.ticketsettings", "{\"default.resubmission.days\":\"9\",\"clientstartoption.32\":\"" + ( ( options & 32 ) == 0 ) + "\"}" ).body() );
        assertEquals( "9", current.get( "default.resubmission.days" ) );
        assertEquals( options ^ 32, Integer.parseInt( current.get( HDConfigKeys.CLIENT_START_OPTION ) ) );

        // out of range: refused, nothing saved
        assertTrue( config( "POST", "/configuration.ticket.ticketsettings", "{\"default.resubmission.days\":\"0\"}" ).body().contains( "\"key\":\"default.resubmission.days\"" ) );
        assertEquals( "9", current.get( "default.resubmission.days" ) );

        assertEquals( "[]", config( "POST", "/configuration.ticket.ticketvalues", "{\"warningthreshold.red.escalation\":\"5\"}" ).body() );
        assertEquals( "5.0", current.get( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD ) );
    }

    @Test
    void categoryAndPriorityWithItsIdAreAddedOnTheTicketValuesPage() throws Exception
    {
        String name = "j18 " + System.nanoTime();
        JsonObject values = new JsonObject();
        values.addProperty( "Categories", "[{\"id\":\"-1\",\"Betreff\":\"" + name + "\",\"ParentID\":\"0\",\"ResID\":\"0\",\"isNewlyCreated\":\"true\"}]" );
        StringBuilder priorities = new StringBuilder( "[" );
        for( String priority : new String[] { "1,Low", "2,Normal", "3,High", "50," + name } ) {
            String[] idAndName = priority.split( "," );
            priorities.append( "{\"id\":\"" + idAndName[0] + "\",\"PriBezeichnung\":\"" + idAndName[1] + "\",\"EskaZeit\":\"0\",\"DeadLine\":\"0\"}," );
        }
        values.addProperty( "Priorities", priorities.substring( 0, priorities.length() - 1 ) + "]" );
        assertEquals( "[]", config( "POST", "/configuration.ticket.ticketvalues", values.toString() ).body() );
        assertTrue( TestServer.get().query( "SELECT BetID FROM tblBetreffs WHERE Betreff = ?", name ) > 0 );
        assertEquals( 50, TestServer.get().query( "SELECT PriID FROM tblPrioritaeten WHERE PriBezeichnung = ?", name ), "the id typed on the page" );
    }
}
