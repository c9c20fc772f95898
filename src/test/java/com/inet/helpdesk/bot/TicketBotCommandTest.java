package com.inet.helpdesk.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.inet.collaboration.bot.BotCommand;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.host.TestServer;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The registered bot commands, called as a chat platform calls them: the command whose regular expression matches the
 * message answers it, as the user who wrote it (the master account).
 */
@Timeout( value = 10, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
class TicketBotCommandTest
{
    private static String chat( String message )
    {
        List<BotCommand> commands = ServerPluginManager.getInstance().get( BotCommand.class ).stream()
                        .filter( c -> message.matches( c.getCommandRegex() ) ).collect( Collectors.toList() );
        assertEquals( 1, commands.size(), message );
        BotResponseFormatter formatter = new BotResponseFormatter();
        try( UserAccountScope scope = UserAccountScope.create( UserManager.MASTER_ACCOUNT_ID ) ) {
            commands.get( 0 ).respondToCommand( message, formatter );
        }
        return formatter.getText();
    }

    @Test
    void ticketCardAndSearch() throws Exception
    {
        TestServer.Answer created = TestServer.get().post( "/api/ticket/create", "{\"text\":\"The kookaburra display flickers\",\"fields\":{\"subject\":\"Bot screen\"}}", TestServer.master() );
        assertEquals( 200, created.code(), created.body() );
        String id = created.body();

        assertTrue( chat( "ticket #" + id ).startsWith( "Bot screen (#" + id + ")" ), chat( "ticket #" + id ) );
        assertTrue( chat( "search kookaburra" ).startsWith( "Bot screen (#" + id + ")" ), chat( "search kookaburra" ) );
    }
}
