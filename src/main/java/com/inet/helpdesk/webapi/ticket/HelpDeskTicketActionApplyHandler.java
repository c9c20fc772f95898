package com.inet.helpdesk.webapi.ticket;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.HelpDeskTicketApplyActionRequestData;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpdesk handler to apply an Action on an existing ticket
 */
@InternalApi
public class HelpDeskTicketActionApplyHandler extends RequestHandler<Integer, ReaStepVO> {

    /** This is the handler for processing "apply" requests */
    public static final String APPLY_REQUEST_HANDLER_NAME = "apply";

    /**
     * Create a new instance with default information
     */
    public HelpDeskTicketActionApplyHandler() {
        super(APPLY_REQUEST_HANDLER_NAME);
    }

    @Override
    public String getHelpPageKey() {
        return "webapi.ticket.id.apply";
    }

    @Override
    public ReaStepVO handle(HttpServletRequest request,
                            HttpServletResponse response,
                            Integer ticketID,
                            boolean isPreview)
            throws IOException {
        // The write check comes before the lookup, so callers without access are rejected before
        // they can learn whether the ticket exists.
        HelpDeskWebAPIHelper.checkTicketWriteAccessOrThrow(ticketID, response);

        TicketVO ticketVO = TicketManager.getReader().getTicket(ticketID);
        if (ticketVO == null) {
            // looks like this is invalid
            throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.ticket.notATicket"));
        }
        HelpDeskTicketApplyActionRequestData requestData = jsonFromRequest(request, HelpDeskTicketApplyActionRequestData.class);
        UserManager userManager = UserManager.getInstance();
        UserAccount currentUserAccount = userManager.getCurrentUserAccount();
        if (currentUserAccount == null) {
            throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.step.apply.noUserLoggedIn"));
        }

        // Only the privileged account may act for another user. Every other account that passes a
        // user GUID is rejected further down.
        if (currentUserAccount.getID().equals(UserManager.PRIVILEGED_ACCOUNT_ID)) {
            // we are allowed to create this action for another user. This user has to be valid
            GUID userID = requestData.getUserGUID();
            // An unknown or missing GUID does not fail; the step is then created as the privileged
            // account itself.
            if (userID != null && userManager.getUserAccount(userID) != null) {
                // The scope makes the target user the current user while the step is created, and
                // closing it restores the previous account even if applying fails.
                try (UserAccountScope scope = UserAccountScope.create(userID)) {
                    // iam allowed to apply the action to this other user. he must be valid
                    return createReaStepInUserAccountScope(request, response, ticketVO, requestData);
                }
            }
            // userID == null or user not found => use the current user as prefill
        } else if (requestData.getUserGUID() != null) {
            // if you are not the privileged account, you are not allowed to pass the userID for
            // the reaStep
            throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.step.apply.userGUIDMustNotBeGiven"));
        }
        return createReaStepInUserAccountScope(request, response, ticketVO, requestData);
    }

    /**
     * This will start applying the action to the ticket
     * @param request the request object that was got
     * @param response the response object that was created
     * @param ticketVO the ticket VO for the ID of the ticket that was send
     * @param requestData the data that is used the change the ticket
     * @return The assigned ReaStepVO of this action
     * @throws IOException if the response could not be written
     */
    private ReaStepVO createReaStepInUserAccountScope(HttpServletRequest request, HttpServletResponse response, TicketVO ticketVO, HelpDeskTicketApplyActionRequestData requestData) throws IOException {
        // Attachments are added to the extension arguments before the action is resolved, so they
        // are read from the request even when the action ID turns out to be invalid.
        MutableReaStepData reaStepData = HelpDeskWebAPIHelper.createMutableReaStepData(requestData.getFields());
        ExtensionArguments extensionArguments = HelpDeskWebAPIHelper.createExtensionArguments(requestData.getExtensionArguments());
        HelpDeskWebAPIHelper.addAttachmentsToExtensionArguments(extensionArguments, request, requestData.getAttachments());

        ActionManager actionManager = ActionManager.getInstance();
        ActionVO actionVO = actionManager.get(requestData.getActionId());
        if (actionVO == null) {
            throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg("webapi.step.apply.actionNotFound"));
        }
        ReaStepTextVO reastepText = ReaStepTextVO.of(requestData.getText(), requestData.isHtmlContent());
        // The manipulator applies the action and returns the new step's ID.
        int reaStepID = TicketManager.getManipulator()
                                     .applyAction(ticketVO.getID(), reaStepData, reastepText, actionVO, extensionArguments);
        // The client receives only the new step ID. The full step is read back only for the return
        // value of the handler.
        ResponseWriter.json(response, reaStepID);
        return TicketManager.getReader().getReaStep(reaStepID);
    }

}
