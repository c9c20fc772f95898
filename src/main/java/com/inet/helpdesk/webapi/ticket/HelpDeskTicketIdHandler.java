/*
 * Turns the ticket ID path segment into a numeric ID and returns that ticket's data as JSON. It
 * also serves as the parent node for the apply, steps and actions sub-handlers. typeFor decodes
 * the path token, and handle checks read access, loads the ticket and writes only the requested
 * fields.
 */
package com.inet.helpdesk.webapi.ticket;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.HelpDeskTicketIdResponseData;
import com.inet.helpdesk.webapi.ticket.step.HelpDeskTicketStepsHandler;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.GenericInfoHandler;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpdesk handler for a ticket with a specific ID
 */
@InternalApi
public class HelpDeskTicketIdHandler extends GenericInfoHandler<Integer, TicketVO> {

    /**
     * Create a new instance of this class. This contains the possible sub request handler for a ticket ID.
     */
    public HelpDeskTicketIdHandler() {
        super("ticketId");

        // The three sub-handlers are registered on this "ticketId" node, so their names form the
        // path segment that follows a ticket ID.
        registerRequestHandler(new HelpDeskTicketActionApplyHandler());
        registerRequestHandler(new HelpDeskTicketStepsHandler());
        registerRequestHandler(new HelpDeskTicketActionListHandler());
    }

    @Override
    public Integer typeFor(String ticketId) {
        // The same check decides whether the path token is read as an encoded ID or as a plain
        // number.
        boolean ticketIdIsEncoded = HelpDeskWebAPIHelper.requestRequiresEncodedTicketId();
        // decode the ticket ID that was passed in the request path
        int decodedTicketID = Tickets.decodeTicketID(ticketId, ticketIdIsEncoded);
        // A result of -1 counts as an invalid ID, and the raw token is echoed in the error
        // message.
        if (decodedTicketID == -1) {
            // looks like this is invalid
            throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.notATicketId", ticketId));
        }
        return decodedTicketID;
    }

    @Override
    public String getHelpPageKey() {
        return "webapi.ticket.id";
    }

    @Override
    public TicketVO handle(HttpServletRequest request,
                                HttpServletResponse response,
                                Integer ticketID,
                                List<String> pathTokens,
                                boolean isPreview)
        throws IOException {
        // Read access is checked before the ticket is loaded; a missing ticket is then reported as
        // "not a ticket".
        HelpDeskWebAPIHelper.checkTicketReadAccessOrThrow(ticketID, response);
        TicketVO ticketVO = TicketManager.getReader().getTicket(ticketID);
        if (ticketVO == null) {
            // looks like this is invalid
            throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.notATicket"));
        }
        // The callback fills the field list with the keys of every attribute and field the ticket
        // includes.
        List<String> requestedFields = HelpDeskWebAPIHelper.getRequestedFields(request, fieldList -> {
            fieldList.addAll(ticketVO.getIncludedAttributes().parallelStream().map(a -> a.getKey()).collect(Collectors.toList()));
            fieldList.addAll(ticketVO.getIncludedFields().parallelStream().map(a -> a.getKey()).collect(Collectors.toList()));
        });

        // The JSON contains only the requested fields, while the full TicketVO is returned to the
        // caller.
        ResponseWriter.json(response, HelpDeskTicketIdResponseData.from(ticketVO, requestedFields));

        return ticketVO;
    }
}
