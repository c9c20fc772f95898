package com.inet.helpdesk.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.plugin.host.TestServer;

/**
 * The registered bot commands, reached as a chat user reaches them: POST /bot with the message as the master account;
 * the command whose regular expression matches the message answers it.
 */
@Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
class TicketBotCommandTest
{
    private static String chat( String message ) throws Exception
    {
        // Every message goes to the bot as the master account; anything but 200 fails with the
        // message and the body.
        TestServer.Answer answer = TestServer.get().post( "/bot", message, TestServer.master() );
        assertEquals( 200, answer.code(), message + ": " + answer.body() );
        return answer.body();
    }

    @Test
    void ticketCardAndSearch() throws Exception
    {
        TestServer.Answer created = TestServer.get().post( "/api/ticket/create", "{\"text\":\"The kookaburra display flickers\",\"fields\":{\"subject\":\"Bot screen\"}}", TestServer.master() );
        assertEquals( 200, created.code(), created.body() );
        String id = created.body();

        // The failure-message argument is evaluated eagerly, so each command is sent twice; a card
        // starts with the subject and the id in parentheses.
        assertTrue( chat( "ticket #" + id ).startsWith( "Bot screen (#" + id + ")" ), chat( "ticket #" + id ) );
        assertTrue( chat( "search kookaburra" ).startsWith( "Bot screen (#" + id + ")" ), chat( "search kookaburra" ) );
        // An id with no ticket gets the localized unknown-ticket text with status 200.
        assertEquals( HelpdeskServerPlugin.MSG_SERVER.getMsg( "bot.unknownticket" ), chat( "#987654321" ) );
        // two references with only a comma between them: a card for each
        String card = "Bot screen (#" + id + ")";
        String both = chat( "#" + id + ",#" + id );
        // Different first and last positions prove the card appears at least twice.
        assertTrue( both.indexOf( card ) >= 0 && both.indexOf( card ) != both.lastIndexOf( card ), both );
    }
}
