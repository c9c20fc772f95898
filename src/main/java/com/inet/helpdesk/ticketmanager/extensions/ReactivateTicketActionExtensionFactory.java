/*
 * Handles reactivation of tickets through action id -2. checkActionPreconditions refuses the
 * action for status ids below 300 or from 360 to 364, and for 365 to 369 unless the user is a
 * dispatcher. The extension that createIfApplicable builds then runs in order. When server option
 * 128 is set, it recalculates an existing deadline, on the ticket itself or on the ticket named by
 * its bundle id. It writes a step description naming the previous status, and for inquiries
 * carrying a workflow id it points the dispatching step at the new step.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Date;

import srv.controller.ticket.timeline.ResourceTimelineManager;

/**
 * Extension for reactivation of tickets.
 */
public class ReactivateTicketActionExtensionFactory implements TicketActionExtensionFactory
{

    /**
     * Any action other than -2 gets no extension.
     */
    @Override
    public TicketActionExtension createIfApplicable( OperationChangedTicket ticket,
                                                     int actionID,
                                                     ExtensionArguments arguments,
                                                     MutableReaStepData reaStepData )
    {
        TicketActionExtension result;
        if( actionID == -2 )
        {
            result = new ReactivateTicketActionExtension();
        }
        else
        {
            result = null;
        }
        return result;
    }

    /**
     * A null return lets the action proceed, and a string gives the reason it is refused; for
     * example, status 362 is refused for everyone, 366 only for non-dispatchers, and 300 or 370 is
     * allowed.
     */
    @Override
    public String checkActionPreconditions( TicketVO ticket, ActionVO action,
            TicketPermissionContext ticketPermissionInfo )
    {
        if( action.getId() == -2 )
        {
            int ticketStatus = ticket.getStatusID();
            if( ticketStatus < 300 )
            {
                return "Ticket cannot be reactivated in status:" + ticket.getStatusID();
            }
            else if( ticketStatus >= 360 && ticketStatus <= 364 )
            {
                return "Ticket cannot be reactivated in status:" + ticket.getStatusID();
            }
            else
            {
                boolean isDispatcher = ticketPermissionInfo.isDispatcher();
                if( ticketStatus >= 365 && ticketStatus <= 369 && !isDispatcher )
                {
                    return "Ticket can only be reactivated by dispatcher";
                }
            }

        }

        return null;
    }


    private class ReactivateTicketActionExtension implements TicketActionExtension
    {

        public ReactivateTicketActionExtension()
        {
        }

        @Override
        public void extendTicketAction( ActionVO action, OperationChangedTicket opTicket, OperationNewReaStep reaStep,
                                        TicketSubOperations operations )
        {
            // State stored before this action; its status is also used later for the description.
            TicketVO ticket = opTicket.getOldTicket().get();

            new ServerOptions();

            if( ServerOptions.isOptionSet( 128 ) )
            {
                //also recalculate the deadline, if one was set and a resource is assigned
                OperationChangedTicket ticketToUpdateDeadline = opTicket;
                TicketVO ticketWithDeadline = ticket;
                // For a slave in a bundle, the deadline is read from and written to the ticket
                // with the bundle id, opened as a changed ticket in the same operation model.
                if( ticket.isSlaveInBundle() )
                {
                    ticketToUpdateDeadline = opTicket.getParentModel().changeExistingTicket( ticket.getBundleID() );
                    ticketWithDeadline = ticketToUpdateDeadline.getOldTicket().get();
                }
                // Only a ticket that already has a deadline and a resource gets a recalculated
                // one; otherwise nothing is written.
                if( ticketWithDeadline.getDeadline() != null )
                {

                    GUID resUUID = ticketWithDeadline.getResourceID();
                    if( resUUID != null )
                    {
                        UserGroupInfo res = UserGroupManager.getInstance().getGroup( resUUID );
                        // A missing resource group is logged but does not stop the reactivation,
                        // and the deadline stays as it was.
                        if( res == null )
                        {
                            HDLogger.error(
                                    new Throwable( "User Group representing resource with ID =\"" + resUUID
                                            + "\" could not be found." ) );
                        }
                        else
                        {
                            // The group's integer resource id is passed to calcDeadline together
                            // with the ticket's priority; a null result clears the deadline.
                            int resIntID = ( int )res.getValue( HDUsersAndGroups.RES_FIELD_ID );
                            ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();
                            Date deadlineTime = rtm.calcDeadline( resIntID, ticketWithDeadline.getPriorityID() );
                            Long newDeadline = deadlineTime != null ? deadlineTime.getTime() : null;
                            ticketToUpdateDeadline.getNewTicketData().put( Tickets.FIELD_DEADLINE, newDeadline );
                        }
                    }
                }
            }

            // Uses the status from before reactivation, so the message names the status the ticket
            // is leaving and is formatted in the server locale.
            String oldStatusName = StatusManager.getInstance().get( ticket.getStatusID() ).getDisplayValue();
            reaStep.getFields().put( ReaStepVO.FIELD_DESC,
                    Tickets.MSG.getMsg( Tickets.serverLocale(), "action.reactivate", oldStatusName ) );

            //use old dispatching step only if not reactivated from inquiry workflowID step
            // (because the dispatching step of inquiry is a "ghost step")
            if( opTicket.getOldTicket().get().isInquiry()
                    && opTicket.getAttributeValue( Tickets.ATTRIBUTE_WORKFLOW_ID ) != null )
            {
                opTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID,
                        reaStep.getReaStepId() );
            }

        }

    }

}
