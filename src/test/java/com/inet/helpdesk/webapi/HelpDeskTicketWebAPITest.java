package com.inet.helpdesk.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.plugin.host.TestServer;
import com.inet.plugin.host.TestServer.Answer;

/**
 * The ticket web API (/api/ticket/...) as the master account.
 */
@Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
class HelpDeskTicketWebAPITest
{
    private static Answer call( String method, String path, String body ) throws Exception
    {
        Answer answer = TestServer.get().request( method, "/api/ticket/" + path, body, TestServer.master() );
        assertEquals( 200, answer.code(), answer.body() );
        return answer;
    }

    @Test
    void createReadApplyAndSteps() throws Exception
    {
        String id = call( "POST", "create", "{\"text\":\"Paper jam\",\"fields\":{\"subject\":\"Printer webapi\"}}" ).body();
        assertTrue( call( "GET", id + "?fields=subject", null ).body().contains( "\"subject\":\"Printer webapi\"" ) );
        assertTrue( call( "GET", id + "/actions", null ).body().contains( "\"-12\":" ) );

        String stepId = call( "POST", id + "/apply", "{\"actionId\":-12,\"text\":\"Cleared it\"}" ).body();
        assertTrue( call( "GET", id + "/steps?since=0", null ).body().contains( "\"id\":" + stepId + "," ) );
        assertTrue( call( "GET", id + "/steps/" + stepId, null ).body().contains( "\"text\":\"Cleared it\"" ) );
    }

    @Test
    void searchFindsTicketByStepText() throws Exception
    {
        String id = call( "POST", "create", "{\"text\":\"The zebrafinch stopped working\",\"fields\":{\"subject\":\"Search webapi\"}}" ).body();
        String found = call( "POST", "search", "{\"query\":\"zebrafinch\",\"start\":0,\"limit\":10,\"locale\":\"en\"}" ).body();
        assertTrue( found.contains( "\"ticketList\":[" + id + "]" ), found );
    }

    @Test
    void applyRefusesUserGuidAndUnknownAction() throws Exception
    {
        TestServer server = TestServer.get();
        String id = call( "POST", "create", "{\"text\":\"x\",\"fields\":{\"subject\":\"Refusals webapi\"}}" ).body();
        // only the privileged account may act for another user, not the master account
        assertEquals( 400, server.post( "/api/ticket/" + id + "/apply", "{\"actionId\":-12,\"text\":\"y\",\"userGUID\":\"sys01masteraccount0000000\"}", TestServer.master() ).code() );
        assertEquals( 400, server.post( "/api/ticket/" + id + "/apply", "{\"actionId\":12345,\"text\":\"y\"}", TestServer.master() ).code() );
    }
}
