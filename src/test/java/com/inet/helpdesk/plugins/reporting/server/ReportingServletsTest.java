/*
 * Checks the reporting plug-in's HTTP endpoints on the shared running test server. The /print
 * servlet answers 401 without credentials. For a report that names the HelpDesk data source, it
 * lists each prompt with its values and then the bound data source; for a report without HelpDesk,
 * it answers 400. The /viewer/ servlet serves files placed below plugins/reporting in the
 * application data folder. report() writes the report files into the print directory, and its
 * returned name goes into the report query parameter.
 */
package com.inet.helpdesk.plugins.reporting.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.plugin.host.TestServer;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * /print needs a login and answers what the product's engine factory prepared; /viewer/&lt;file&gt; serves the reporting plug-in's files.
 */
class ReportingServletsTest
{
    @Test
    void printNeedsLogin() throws Exception
    {
        TestServer server = TestServer.get();
        // No Authorization header is passed (the last argument is null), so the answer must be 401
        // whatever the report name is.
        assertEquals( 401, server.request( "GET", "/print?report=help.rpt", null, null ).code() );
    }

    /**
     * Writes the content as UTF-8 into a new file in the print directory and returns only the file
     * name. The random eight-character suffix keeps repeated runs against the shared server apart.
     * The content is one key=value pair per line, e.g. datasources=HelpDesk and prompts=selfUsrID,
     * GebID.
     */
    private static String report( String content ) throws Exception
    {
        String name = "t" + UUID.randomUUID().toString().substring( 0, 8 ) + ".rpt";
        Path file = AppDataLocation.getPrintDirLocationPath().resolve( name );
        // The print directory may not exist yet in a fresh application data folder;
        // createDirectories leaves an existing one as it is.
        Files.createDirectories( file.getParent() );
        Files.write( file, content.getBytes( StandardCharsets.UTF_8 ) );
        return name;
    }

    @Test
    void printBindsHelpDeskAndFillsPrompts() throws Exception
    {
        TestServer server = TestServer.get();
        String location = "Site " + UUID.randomUUID();
        // Creates a location with a unique name through the RPC interface, then reads its
        // generated id back by that name so the expected prompt value line can be built.
        server.rpc( "com.inet.helpdesk.shared.communication.LocationDataAccess/insertCustomerData", "[{\"gebId\":-1,\"name\":\"" + location + "\"}]" );
        int locationId = server.query( "SELECT GebID FROM tblGebaeude WHERE GebBezeichnung = ?", location );
        // The expected value of selfUsrID is the master account's numeric id in tblUser, looked up
        // by its UUID.
        int masterId = server.query( "SELECT UsrID FROM tblUser WHERE UserUUID = ?", UserManager.MASTER_ACCOUNT_ID.toString() );

        TestServer.Answer answer = server.request( "GET", "/print?report=" + report( "datasources=HelpDesk\nprompts=selfUsrID, GebID\n" ), null, TestServer.master() );
        // The body is the failure message, so a wrong status shows the servlet's own error text.
        assertEquals( 200, answer.code(), answer.body() );
        // the values of {?GebID} stand between its line and the data source's
        assertTrue( answer.body().startsWith( "prompt {?selfUsrID}\n  " + masterId + ": Master\nprompt {?GebID}\n" ), answer.body() );
        assertTrue( answer.body().contains( "\n  " + locationId + ": " + location + "\n" ), answer.body() );
        // The last line names the database the test server is bound to.
        assertTrue( answer.body().endsWith( "\ndatasource HelpDesk: bound to " + TestServer.DATABASE + "\n" ), answer.body() );
    }

    @Test
    void printRefusesReportWithoutHelpDesk() throws Exception
    {
        // The report names only the data source Other, so the answer must be 400 and the message
        // must name what was found.
        TestServer.Answer answer = TestServer.get().request( "GET", "/print?report=" + report( "datasources=Other\n" ), null, TestServer.master() );
        assertEquals( 400, answer.code() );
        assertTrue( answer.body().contains( "Only reports which contain the datasource" ) && answer.body().contains( "(Other with" ), answer.body() );
    }

    @Test
    void viewerFiles() throws Exception
    {
        TestServer server = TestServer.get();
        String name = "t" + UUID.randomUUID().toString().substring( 0, 8 ) + ".txt";
        // Viewer files live under plugins/reporting of the application data base folder, not in
        // the print directory.
        Path file = AppDataLocation.getBaseLocationPath().resolve( "plugins/reporting/" + name );
        Files.createDirectories( file.getParent() );
        Files.write( file, "viewer file".getBytes( StandardCharsets.UTF_8 ) );

        assertEquals( new TestServer.Answer( 200, "viewer file" ), server.request( "GET", "/viewer/" + name, null, null ) );
        // An unknown name and an empty file name after /viewer/ both give 404.
        assertEquals( 404, server.request( "GET", "/viewer/missing" + name, null, null ).code() );
        assertEquals( 404, server.request( "GET", "/viewer/", null, null ).code() );
    }
}
