/*
 * Bot command that answers messages such as "#42" or "ticket #42" with a summary of each ticket
 * number found in the message. The bot picks the command by getCommandRegex, and respondToCommand
 * hands the text to TicketBotUtils, which extracts the tickets and posts each one.
 */
package com.inet.helpdesk.bot;

import com.inet.collaboration.bot.BotCommand;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;

import java.util.List;

public class TicketInfoBotCommand implements BotCommand {
    /**
     * An optional "ticket " prefix, then '#' and digits; the trailing ".*" lets any text follow.
     */
    private static final String TICKET_ID_REGEX = "(ticket\\s+)?#\\d+.*";

    @Override
    public String getCommandRegex() {
        return TICKET_ID_REGEX;
    }


    @Override
    public void respondToCommand(String text, BotResponseFormatter botResponseFormatter) {
        // Each '#number' in the text gets its own response, including those after the first one.
        TicketBotUtils.extractTicketVOsFromText(text, (TicketVO ticket) -> TicketBotUtils.postTicketToFormatter( ticket, botResponseFormatter));
    }

    @Override
    public List<String> getSyntaxExamples() {
        return List.of(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.help.ticketinfoshortcut"), HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.help.ticketinfoshortcut2"));
    }

    @Override
    public String getHelpDescription() {
        return HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.help.ticketinfo");
    }
}
