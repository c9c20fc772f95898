/*
 * Bot command for "search <terms>" messages that shares its regex with TicketBotUtils, runs the
 * ticket search and posts one ticket summary per hit, at most five, or a no-results message.
 * Exceptions from the search or from formatting are logged rather than propagated, so responses
 * already posted remain and the remaining hits are dropped.
 */
package com.inet.helpdesk.bot;

import com.inet.collaboration.bot.BotCommand;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;

import java.util.List;

public class TicketSearchBotCommand implements BotCommand {

    @Override
    public String getCommandRegex() {
        return TicketBotUtils.SEARCH_REGEX;
    }

    @Override
    public void respondToCommand(String text, BotResponseFormatter botResponseFormatter) {
        // Any exception raised while searching or posting ends up in HDLogger instead of reaching
        // the bot framework.
        try {
            TicketBotUtils.runTicketSearchFromText(text, (results) -> {
                // Hits hold only ticket IDs; each ticket is reloaded by ID and formatted in the
                // order of the search result.
                if (results.getEntries().size() > 0) {
                    results.getEntries().forEach(resultEntry -> {
                        TicketVO ticket = TicketManager.getReader().getTicket(resultEntry.getId());
                        TicketBotUtils.postTicketToFormatter(ticket, botResponseFormatter);
                    });
                } else {
                    // This message is also sent when no user is logged in, because the utility
                    // then delivers an empty result.
                    botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.noresultsfound"));
                }
            });
        } catch (Exception e) {
            HDLogger.error(e);
        }
    }

    @Override
    public List<String> getSyntaxExamples() {
        return List.of(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.help.searchshortcut"), HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.help.searchshortcut2"));
    }

    @Override
    public String getHelpDescription() {
        return HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.help.search");
    }
}
