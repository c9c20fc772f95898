package com.inet.helpdesk.plugins.reporting.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.plugin.host.TestServer;

/**
 * /print needs a login; /viewer/&lt;file&gt; serves the reporting plug-in's files.
 */
class ReportingServletsTest
{
    @Test
    void printNeedsLogin() throws Exception
    {
        TestServer server = TestServer.get();
        assertEquals( 401, server.request( "GET", "/print?report=help.rpt", null, null ).code() );
        // with a login the request reaches the report engine, which the platform stand-in does not render
        assertEquals( 501, server.request( "GET", "/print?report=help.rpt", null, TestServer.master() ).code() );
    }

    @Test
    void viewerFiles() throws Exception
    {
        TestServer server = TestServer.get();
        String name = "t" + UUID.randomUUID().toString().substring( 0, 8 ) + ".txt";
        Path file = AppDataLocation.getBaseLocationPath().resolve( "plugins/reporting/" + name );
        Files.createDirectories( file.getParent() );
        Files.write( file, "viewer file".getBytes( StandardCharsets.UTF_8 ) );

        assertEquals( new TestServer.Answer( 200, "viewer file" ), server.request( "GET", "/viewer/" + name, null, null ) );
        assertEquals( 404, server.request( "GET", "/viewer/missing" + name, null, null ).code() );
        assertEquals( 404, server.request( "GET", "/viewer/", null, null ).code() );
    }
}
