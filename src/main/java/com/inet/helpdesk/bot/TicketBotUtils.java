/*
 * Helpers for chat bot commands that pull ticket numbers written after '#' out of a message and
 * load each ticket, run a free-text ticket search parsed from "search ..." style messages, and
 * render one ticket as a formatted bot response. The extract and search methods pass their results
 * to a caller-supplied consumer instead of returning them, and postTicketToFormatter is the
 * consumer the bot commands use for single tickets. The search is built on the command that
 * GlobalSearchViewDefinition creates for the current user and is capped at five entries.
 */
package com.inet.helpdesk.bot;

import com.inet.annotations.InternalApi;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.DateTimeUtils;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.AccessDeniedException;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@InternalApi
public class TicketBotUtils {
    /**
     * Matches text right after a '#' that starts with a digit and runs up to whitespace, a letter or
     * another '#', so "#1-234," yields "1-234,".
     */
    private static final Pattern TICKET_ID = Pattern.compile("(?i)(?<=#)\\d[^\\sa-zA-Z#]*");
    /**
     * Configured server URL, read on each postTicketToFormatter call to build the ticket link.
     */
    private static final ConfigValue<String> EXTERNAL_URL = new ConfigValue<>(ConfigKey.SERVER_URL);
    /**
     * Case-insensitive: an optional "ticket " prefix, then the keyword "suche", "search" or "s",
     * whitespace, and group 3 as the search term, so "ticket search printer broken" yields
     * "printer broken"; it is public because TicketSearchBotCommand uses it as its command regex.
     */
    public static final String SEARCH_REGEX = "(?i)(ticket\\s+)?(suche|search|s)\\s+(.*)";
    private static final Pattern SEARCH_PATTERN = Pattern.compile(SEARCH_REGEX);


    /**
     * Calls the handler once per '#'-number in text order, so "#12 and #34" gives ticket 12 and
     * then ticket 34; duplicates are not removed, so "#5 #5" calls it twice.
     */
    public static void extractTicketVOsFromText(String text, Consumer<TicketVO> handler)
    {
        Matcher m = TICKET_ID.matcher(text);
        while(m.find())
        {
            String match = m.group();
            // Strips separators, so "#1-234" becomes ticket 1234; values beyond int range are
            // skipped.
            match = match.replaceAll("[^0-9]", "");
            int tID;
            try {
                tID = Integer.valueOf(match);
            } catch (NumberFormatException exc) {
                continue;
            }

            try {
                TicketVO ticket = TicketManager.getReader().getTicket(tID);
                handler.accept(ticket);
            }
            catch (AccessDeniedException exc) {
                // An AccessDeniedException is passed on as null, which postTicketToFormatter turns
                // into the unknown-ticket message.
                handler.accept(null);
            }
        }
    }

    /**
     * If the text does not match SEARCH_PATTERN, the handler is not called at all; because find()
     * is used, the match may begin anywhere in the text.
     */
    public static void runTicketSearchFromText(String text, Consumer<SearchResult<Integer>> handler) {
        Matcher m = SEARCH_PATTERN.matcher(text);
        if (m.find()) {
            String searchTerm = m.group(3);
            IndexSearchEngine<Integer> searchEngine = TicketManager.getReader().getSearchEngine();
            SearchCommand command = new TextSearchCommandBuilder(searchEngine, searchTerm).build();
            UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
            // Without a current user account, the handler gets an empty, non-truncated result
            // instead of running a search.
            if(currentUserAccount != null) {
                // The view's command supplies the base conditions for this user and locale; the
                // text query's expression is appended to them.
                SearchCommand searchCommand = new GlobalSearchViewDefinition().createSearchCommand(currentUserAccount.getID(), ClientLocale.getThreadLocale(), searchEngine);
                searchCommand.getSearchExpression().add(command.getSearchExpression());
                searchCommand.setResultLimit(5);
                // When the expression is still empty and the term is "*", a StartsWith ""
                // condition on statusid is added, which any status value satisfies, so open and
                // closed tickets both match.
                if (searchCommand.getSearchExpression().size() == 0 && "*".equals(searchTerm)) {
                    searchCommand.getSearchExpression().add(new SearchCondition("statusid", SearchCondition.SearchTermOperator.StartsWith, ""));  // Show tickets with anystatus (open and closed)
                }
                SearchResult<Integer> results = searchEngine.search(searchCommand);
                handler.accept(results);
            } else {
                handler.accept(new SearchResult<>(new ArrayList<>(), false));
            }
        }
    }

    /**
     * For null the unknown-ticket message is sent; otherwise the response has the title "Subject
     * (#42)", a link to the ticket, and fields for subject, status, priority, last change and a
     * link field, with labels taken from the plugin's messages.
     */
    public static void postTicketToFormatter(@Nullable TicketVO ticket, @Nonnull BotResponseFormatter botResponseFormatter) {
        if (ticket == null) {
            // Unknown Ticket or no permissions
            botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.unknownticket"));
            return;
        }

        String subject = ticket.getSubject();
        int priorityID = ticket.getPriorityID();
        int statusID = ticket.getStatusID();
        // The priority and status looked up here are dereferenced directly, so the ticket's IDs
        // must be known to both managers.
        PriorityVO prioVO = PriorityManager.getInstance().get(priorityID);
        String prio = prioVO.getDisplayValue();
        StatusVO statusVO = StatusManager.getInstance().get(statusID);
        String status = statusVO.getDisplayValue();
        String date = DateTimeUtils.dateTimeToShortFormat(ticket.getLastChanged());
        String baseURL = EXTERNAL_URL.get();
        // One trailing slash is removed so that a base URL ending in "/" does not produce
        // "//ticketlist" in the link.
        if (baseURL.endsWith("/")) {
            baseURL = baseURL.substring(0, baseURL.length()-1);
        }
        String ticketURL = baseURL + "/ticketlist/ticket/" + ticket.getID() ;
        List<BotResponseFormatter.BotResponseField> list = new ArrayList<>();
        list.add(dataField("bot.fieldlabel.subject", subject));
        list.add(dataField("bot.fieldlabel.status", status));
        list.add(dataField("bot.fieldlabel.priority", prio));
        list.add(dataField("bot.fieldlabel.lastchanged", date));
        list.add(new BotResponseFormatter.BotResponseField(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.fieldlabel.link"), new BotResponseFormatter.BotResponseLinkValueImpl(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.fieldlabel.gototicket"), ticketURL)));
        botResponseFormatter.formatResponse(subject + " (#" + ticket.getID() +  ")", ticketURL, list);
    }

    /**
     * The label is localized from the message key; the value is wrapped in a lambda that always
     * returns the given string.
     */
    private static BotResponseFormatter.BotResponseField dataField(String key, String value) {
        return new BotResponseFormatter.BotResponseField(HelpdeskServerPlugin.MSG_SERVER.getMsg(key), () -> value);
    }
}
