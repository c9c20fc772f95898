/*
 * Creates a new ticket from a JSON request body and answers with the new ticket's ID. The
 * request's fields, extension arguments and uploaded attachments are turned into the ticket data
 * and arguments passed to TicketManager's manipulator. The owner is settled from the request and
 * the logged-in account. The ID is written plain or encoded, depending on what the request
 * requires.
 */
package com.inet.helpdesk.webapi.ticket;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.HelpDeskTicketCreateRequestData;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler to create a new HelpDesk Ticket.
 */
@InternalApi
public class HelpDeskTicketCreateHandler extends RequestHandler<Void, Integer> {

    /** This is the handler for processing requests that create a new ticket. */
    public static final String CREATE_REQUEST_HANDLER_NAME = "create";

    /**
     * Create a new instance with default information
     */
    public HelpDeskTicketCreateHandler() {
        super(CREATE_REQUEST_HANDLER_NAME);
    }

    @Override
    public String getHelpPageKey() {
        return "webapi.ticket.create";
    }

    @Override
    public Integer handle(HttpServletRequest request,
                          HttpServletResponse response,
                          Void noParam,
                          boolean isPreview)
            throws IOException {
        HelpDeskTicketCreateRequestData requestData = jsonFromRequest(request, HelpDeskTicketCreateRequestData.class);
        MutableTicketData mutableTicketData = HelpDeskWebAPIHelper.createMutableTicketData(requestData.getFields());
        ExtensionArguments extensionArguments = HelpDeskWebAPIHelper.createExtensionArguments(requestData.getExtensionArguments());
        // Attachments go into the extension arguments here so they are already present when
        // createTicket runs further down.
        HelpDeskWebAPIHelper.addAttachmentsToExtensionArguments(extensionArguments, request, requestData.getAttachments());
        // no incoming email is passed for tickets created here
        String asksEmail = null;
        // The text and its HTML flag are taken unchanged from the request; plain and HTML text are
        // told apart only by isHtmlContent.
        ReaStepTextVO ticketText = ReaStepTextVO.of(requestData.getText(), requestData.isHtmlContent());
        GUID ownerID = requestData.getOwnerGUID();
        UserManager userManager = UserManager.getInstance();
        UserAccount currentUserAccount = userManager.getCurrentUserAccount();
        // A missing owner defaults to the current account, unless nobody is logged in or the
        // caller is the privileged account. A given owner is accepted only from a supporter. In
        // every other case the value stays as it is, so the owner can remain null, for example for
        // a privileged caller that sent no owner GUID.
        if (ownerID == null && currentUserAccount != null && !currentUserAccount.getID().equals(UserManager.PRIVILEGED_ACCOUNT_ID)) {
            ownerID = currentUserAccount.getID();
        } else if (ownerID != null && !HDUsersAndGroups.isSupporter(currentUserAccount)) {
            // we can only allow the ownerID when we are the supporter
            throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.step.apply.ownerGUIDMustNotBeGiven"));
        }
        // The owner key is put even when ownerID is null, after the request fields were copied
        // into the ticket data.
        mutableTicketData.put(Tickets.FIELD_OWNER_GUID, ownerID);
        TicketVO ticketVO = TicketManager.getManipulator().createTicket(ticketText, mutableTicketData, asksEmail, extensionArguments);
        // A null ticket from createTicket is the only failure signal checked here, and it is
        // reported to the client as a message.
        if (ticketVO == null) {
            throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.errorWhileCreatingTicket"));
        }
        Integer ticketID = ticketVO.getID();
        boolean useEncodedTicketID = HelpDeskWebAPIHelper.requestRequiresEncodedTicketId();
        // The response body holds the encoded form when the request requires it, while the method
        // always returns the plain integer ID.
        ResponseWriter.json(response, useEncodedTicketID ? Tickets.encodeTicketId(ticketID): ticketID);
        return ticketID;
    }

}
