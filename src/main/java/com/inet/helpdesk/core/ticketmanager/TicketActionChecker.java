package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The class that is used to check an action for a ticket e.g. for Decission if an action shall be visible.
 */
public interface TicketActionChecker {

    //******************Work with actions********************************//
    /**
     * Get's all actions that are possible for a ticket.
     * @param ticketID the ticket id
     * @return all possible actions for a ticket
     */
    List<ActionVO> getAllPossibleActionsForTicket(int ticketID);

    /**
     * Check if a action is allowed for a ticket. The arguments of the action are ignored.
     * @param checkAction the action to check
     * @param ticketID id of ticket
     * @return the TicketActionCheckError info object or null if everything fine
     */
    ActionCheckError checkAction(ActionVO checkAction, int ticketID);

    /**
     * Check if a action is allowed for a ticket. The arguments of the action are used.
     * @param checkAction the action to check
     * @param currentTicket the current ticket
     * @param currentTicketPermissionContext the current ticket context
     * @return the TicketActionCheckError info object or null if everything fine
     */
    ActionCheckError checkAction(ActionVO checkAction, @Nonnull TicketVO currentTicket, TicketPermissionContext currentTicketPermissionContext);

    /**
     * Check if the text of a reastep may be edited for a ticket.
     * @param ticketID id of ticket
     * @return the error info object or null if everything fine
     */
    ActionCheckError checkAktionEditReastepText(int ticketID);

    /**
     * Check if a dataform is allowed for a ticket.
     * @param ticketID id of ticket
     * @return the error info object or null if everything fine
     */
    ActionCheckError checkAktionUpdateTicketData(int ticketID);

    /**
     * Check if the aktion is allowed for the current user.
     * @param ticketID the target ticket's ID
     * @param slaveTicketIDs the IDs of the tickets to bundle
     * @return the error info object or null if everything fine
     */
    ActionCheckError checkAktionBuendeln(int ticketID, List<Integer> slaveTicketIDs);

    /**
     * Check if a dataform is allowed for a ticket. Please also use this method to get the ActionCheckError if you only have the ID data!
     * Check if it's allowed to apply the given data from taskform (!)
     * @param ticketID id of ticket
     * @param ticketData the data of the definition of a taskform
     * @return the error info object or null if everything fine
     */
    ActionCheckError checkAktionUpdateTicketData(int ticketID, MutableTicketData ticketData);

    /**
     * Check if a dataform is allowed for a ticket. Please also use this method to get the ActionCheckError if you have ticket vo data!
     * @param ticketVO ticket
     * @param ticketData the data of the ticketform
     * @return the answer object  or null if all ok
     */
    ActionCheckError checkAktionUpdateTicketData(TicketVO ticketVO, MutableTicketData ticketData);
    
    /**
     * @param customID The identifier of the action.
     * @param ticketID The target ticket's ID
     * @return null if action could not be found. Otherwise the ActionVO with custom id and action
     */
    ActionVO getActionByUniqueID(String customID, int ticketID);

    /**
     * Returns the IDs of the actions the current user is allowed to execute.
     * 
     * @return a set of allowed action IDs for the current user
     */
    Set<Integer> getEffectiveAllowedActionsForCurrentUser();

    /**
     * Determines whether the current user is allowed to execute an action for a ticket.
     * 
     * @param actionID The target action's ID
     * @return true if the current user is allowed to execute the action with the given ID otherwise false
     */
    boolean checkCurrentUserHasPermissionToExecuteAction(int actionID);
}
