package com.inet.helpdesk.webapi.ticket;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This handler provides access to a list of all current actions for the ticketId that was provided.
 */
public class HelpDeskTicketActionListHandler extends RequestHandler<Integer, Map<Integer, String>> {

    /** This is the request handler for reading out all possible current actions for the ticket. */
    public static final String ACTIONS_REQUEST_HANDLER_NAME = "actions";

    /**
     * Create a new instance of this class that will be used to define the actions that are currently possible on
     * the ticket
     */
    public HelpDeskTicketActionListHandler() {
        super(ACTIONS_REQUEST_HANDLER_NAME);
    }

    @Override
    public String getHelpPageKey() {
        return "webapi.ticket.id.actions";
    }

    @Override
    public Map<Integer, String> handle(HttpServletRequest request,
                                  HttpServletResponse response,
                                  Integer ticketID,
                                  boolean isPreview)
            throws IOException {
        HelpDeskWebAPIHelper.checkTicketReadAccessOrThrow(ticketID, response);
        List<ActionVO> actions = TicketManager.getTicketActionChecker().getAllPossibleActionsForTicket(ticketID);
        // collect them so we only retrieve one per id.
        Map<Integer, String> responseObject = actions.stream().collect(Collectors.groupingBy(FieldVO::getId))
                                            .entrySet().stream()
                                            .map( e -> e.getValue().get(0))
                                            .collect(Collectors.toMap(ActionVO::getId, ActionVO::getDisplayValue));
        // Serialized as a map from action ID to display name.
        ResponseWriter.json(response, responseObject);
        return responseObject;
    }

}
