package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.google.gson.Gson;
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
    void newParentAndChildCategoryInOneSave() throws Exception
    {
        // the page's list of categories as the client has it, with a new parent and a new child of it (negative ids)
        ConfigStructureSettings settings = new ConfigStructureSettings( ConfigurationManager.getInstance().getCurrent(), new Properties(), Locale.ENGLISH );
        List<Object> categories = new ArrayList<>( (List<?>)CategoryListConfigProperty.getObjectListValue( settings, key -> key[0] ) );
        String parent = "Parent " + System.nanoTime();
        categories.add( Map.of( "id", "-1", "Betreff", parent, "ParentID", "", "ResID", "0" ) );
        categories.add( Map.of( "id", "-2", "Betreff", parent + " child", "ParentID", "-1", "ResID", "0" ) );
        assertEquals( "[]", config( "POST", "/configuration.ticket.ticketvalues", new Gson().toJson( Map.of( "Categories", categories ) ) ).body() );
        int parentId = TestServer.get().query( "SELECT BetID FROM tblBetreffs WHERE Betreff = ?", parent );
        assertTrue( parentId > 0 );
        assertEquals( parentId, TestServer.get().query( "SELECT ParentID FROM tblBetreffs WHERE Betreff = ?", parent + " child" ) );
    }
}
