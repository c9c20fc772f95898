package com.inet.helpdesk.webapi.ticket;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.webapi.data.HelpDeskTicketSearchRequestData;
import com.inet.helpdesk.webapi.data.HelpDeskTicketSearchResponseData;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.search.SuggestedValue;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This handler allows searching for ticket ids of ticket that the current user is allowed to access.
 */
public class HelpDeskTicketSearchHandler extends RequestHandler<Void, Set <Integer>>{

    /** This is the handler for processing ticket search requests. */
    public static final String REQUEST_HANDLER_NAME = "search";

    /**
     * create a new instance that will be used for looking at all found tickets.
     */
    public HelpDeskTicketSearchHandler() {
        super(REQUEST_HANDLER_NAME);
    }

    @Override
    public String getHelpPageKey() {
        return "webapi.ticket.search";
    }

    @Override
    public Set<Integer> handle( HttpServletRequest request,
                                HttpServletResponse response,
                                Void aVoid,
                                boolean isPreview)
            throws IOException {
        // Defaults: empty query, first 100 results. They apply only if the request body cannot be
        // parsed as search data.
        String globalSearchString = "";
        int start = 0;
        int limit = 100;
        Locale userLocale = ClientLocale.getThreadLocale();
        // take the same locale as the user for suggestions if an error will occur
        Locale locale = userLocale;
        try {
            HelpDeskTicketSearchRequestData searchData = jsonFromRequest(request, HelpDeskTicketSearchRequestData.class);
            globalSearchString = searchData.getQuery();
            limit = searchData.getLimit();
            start = searchData.getStart();
            // A parsed request without a locale may leave the locale null here, and it is then
            // passed on to the search.
            locale = searchData.getLocale();
        } catch (ClientMessageException e) {
            // use all default values
        }

        @SuppressWarnings("unchecked")
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReader().getSearchEngine();
        SearchCommand globalSearch = GlobalSearchViewDefinition.INSTANCE.createSearchCommand(UserManager.getInstance().getCurrentUserAccountID(), locale, searchEngine);
        SearchCommand searchCommand = new TextSearchCommandBuilder(searchEngine, globalSearchString).build( locale );
        // The global view's restrictions for the current user are put in front of the text query,
        // so only tickets the user may see are matched.
        searchCommand.getSearchExpression().addAll(0, globalSearch.getSearchExpression());
        Set<Integer> ids = searchEngine.simpleSearch(searchCommand);
        try {
            // Suggestions read the thread locale, so it is switched to the request locale and
            // restored in finally, because the thread serves later requests.
            ClientLocale.setThreadLocale(locale);
            // we need to pass the current thread inetclientlocale for this here
            List<SuggestedValue> suggestions = searchEngine.getSuggestedValues(globalSearchString, null);
            // For example, 250 hits with start 100 and limit 100 give 200, so more values exist. A
            // set has no defined order, so pages are not stable.
            boolean hasMoreValues = ids.size() > start + limit;
            Set<Integer> valuesToReturn = ids.stream().skip(start).limit(limit).collect(Collectors.toSet());
            ResponseWriter.json(response, HelpDeskTicketSearchResponseData.from(valuesToReturn, suggestions, hasMoreValues));
            // The full hit set is returned, while the response holds only the requested page.
            return ids;
        } finally {
            ClientLocale.setThreadLocale(userLocale);
        }
    }

}
