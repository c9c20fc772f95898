/*
 * Writes a uniquely named file under the data location's plugins/helpdesk/client folder and
 * requests it through /clientplugins/. Only that exact file of the loaded helpdesk plug-in is
 * served; an unknown file, a plug-in that is not loaded, and a path without a file all answer 404.
 */
package com.inet.helpdesk.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.plugin.host.TestServer;

/**
 * /clientplugins/&lt;plug-in id&gt;/&lt;file&gt; serves the files of loaded plug-ins.
 */
class ClientPluginsServletTest
{
    @Test
    void filesOfLoadedPlugins() throws Exception
    {
        TestServer server = TestServer.get();
        String name = "t" + UUID.randomUUID().toString().substring( 0, 8 ) + ".js";
        // The file is created below the base data location, which the helpdesk plug-in's client
        // URLs resolve to in this test.
        Path file = AppDataLocation.getBaseLocationPath().resolve( "plugins/helpdesk/client/" + name );
        Files.createDirectories( file.getParent() );
        Files.write( file, "client code".getBytes( StandardCharsets.UTF_8 ) );

        // Answer equality covers both the 200 status and the exact body.
        assertEquals( new TestServer.Answer( 200, "client code" ), server.request( "GET", "/clientplugins/helpdesk/client/" + name, null, null ) );
        assertEquals( 404, server.request( "GET", "/clientplugins/helpdesk/client/missing" + name, null, null ).code() );
        assertEquals( 404, server.request( "GET", "/clientplugins/notloaded/client/" + name, null, null ).code() );
        assertEquals( 404, server.request( "GET", "/clientplugins/helpdesk", null, null ).code() );
    }
}
