/*
 * Checks that the ticket web API's error answers carry readable sentences, by asking as the master
 * account for a ticket and a step that do not exist and looking for the expected text in the body.
 */
package com.inet.helpdesk.webapi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.inet.plugin.host.TestServer;
import com.inet.plugin.host.TestServer.Answer;

/**
 * The web API's error texts come from its message bundle, not as bare keys.
 */
class WebAPIMessagesTest
{
    @Test
    void unknownTicketIsReportedInPlainText() throws Exception
    {
        Answer answer = TestServer.get().request( "GET", "/api/ticket/999999999", null, TestServer.master() );
        assertTrue( answer.body().contains( "The ticket does not exist." ), answer.code() + " " + answer.body() );
    }

    @Test
    void unknownStepIdIsShownWithoutGrouping() throws Exception
    {
        Answer answer = TestServer.get().request( "GET", "/api/ticket/1/steps/1234567", null, TestServer.master() );
        // With locale grouping, 1234567 would read as 1,234,567; the check needs the plain digits.
        assertTrue( answer.body().contains( "The step 1234567 does not exist." ), answer.code() + " " + answer.body() );
    }
}
