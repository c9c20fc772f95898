package com.inet.helpdesk.plugins.reporting.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.inet.plugin.host.TestServer;

/**
 * The prompt dialog's user selection: the service methods helpdeskreporting_userhandler and ..details.
 */
class UserHandlerTest
{
    @Test
    void promptDialogFindsTheMasterAccountAndItsDetails() throws Exception
    {
        TestServer server = TestServer.get();
        // requestNumber comes back as responseNumber, so answers can be matched to requests. An
        // empty search term still finds the master.
        TestServer.Answer users = server.post( "/service/helpdeskreporting_userhandler", "{\"requestNumber\":7,\"searchTerm\":\"\",\"tagsOnly\":false}", TestServer.master() );
        assertEquals( 200, users.code(), users.body() );
        assertTrue( users.body().contains( "\"guid\":\"sys01masteraccount0000000\"" ) && users.body().contains( "\"responseNumber\":7" ), users.body() );
        // listed with its display name, not with the value of the condition "active" that found it
        assertTrue( users.body().contains( "{\"displayName\":\"Master\"," ), users.body() );

        // The details for hduid 1 name the master.
        TestServer.Answer details = server.post( "/service/helpdeskreporting_userhandlerdetails", "{\"hduid\":1}", TestServer.master() );
        assertEquals( 200, details.code(), details.body() );
        assertTrue( details.body().contains( "\"displayName\":\"Master\"" ), details.body() );
    }
}
