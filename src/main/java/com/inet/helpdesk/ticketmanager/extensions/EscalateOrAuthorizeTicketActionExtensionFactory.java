/*
 * Attaches resource handling to ticket actions: action ids 8 and 6 get an escalation extension,
 * action id 5 gets an authorization extension, and any other id gets none. Both extensions read
 * optional resource-action data from the extension arguments through extractExtDataIfPresent.
 * Escalation moves the ticket, and any listed slave tickets, to the target resource and records
 * the old and new resource in the step description. Authorization may move the ticket to a target
 * resource and fills in a deadline if none is set. Separately, transformActionRequest swaps the
 * action for a copy with status -100 when the data asks not to change the ticket status.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.ExtensionUtils;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Date;

import javax.annotation.Nullable;

import srv.controller.ticket.timeline.ResourceTimelineManager;

/**
 * Extension for escalating tickets including other slaves in bundle
 */
public class EscalateOrAuthorizeTicketActionExtensionFactory implements TicketActionExtensionFactory
{

    /**
     * The extension data is extracted once and handed to whichever extension is built; it is null
     * when the argument is missing or of another type.
     */
    @Override
    public TicketActionExtension createIfApplicable( OperationChangedTicket ticket,
                                                     int actionID,
                                                     ExtensionArguments arguments,
                                                     MutableReaStepData reaStepData )
    {
        ExtensionArguments.ResourceActionExtensionData extData = extractExtDataIfPresent( arguments );
        TicketActionExtension result;
        if( actionID == 8 || actionID == 6 )
        {
            result = new EscalateTicketActionExtension( extData );
        }
        else if( actionID == 5 )
        {
            result = new AuthorizeTicketActionExtension( extData );
        }
        else
        {
            result = null;
        }
        return result;
    }


    /**
     * Returns null when no rewrite is needed, that is when no data is present or the data allows a
     * status change; when it does rewrite, the copied action is paired with the original
     * arguments.
     */
    @Override
    public ActionTransformation transformActionRequest( OperationChangedTicket ticket,
                                  ActionVO action,
                                  ExtensionArguments arguments)
    {
        ExtensionArguments.ResourceActionExtensionData extData = extractExtDataIfPresent( arguments );
        if( extData != null && !extData.shouldChangeTicketStatus() )
        {
            // -100 keeps the ticket status unchanged
            return ActionTransformation.of( action.copyActionWithChangedStatus( -100 ), arguments );
        }
        return null;
    }


    /**
     * The instanceof test makes both an absent argument and a value of an unexpected type yield
     * null instead of a ClassCastException.
     */
    private ExtensionArguments.ResourceActionExtensionData extractExtDataIfPresent( ExtensionArguments arguments )
    {
        Object extData = arguments.get( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA );
        return extData instanceof ExtensionArguments.ResourceActionExtensionData ? (ExtensionArguments.ResourceActionExtensionData)extData : null;
    }

    /**
     * Handles action id 5. With extension data the ticket is reassigned to the target resource,
     * which must exist; without data the ticket's current resource is used for the deadline.
     */
    public static class AuthorizeTicketActionExtension implements TicketActionExtension
    {
        @Nullable
        private final ExtensionArguments.ResourceActionExtensionData args;

        public AuthorizeTicketActionExtension( ExtensionArguments.ResourceActionExtensionData args )
        {
            this.args = args;
        }

        @Override
        public void extendTicketAction( ActionVO action,
                                        OperationChangedTicket ticket,
                                        OperationNewReaStep reaStep,
                                        TicketSubOperations operations )
        {
            GUID resourceOfTicketWillBe;
            if( args != null )
            {
                GUID targetResID = args.getTargetResID();
                resourceOfTicketWillBe = targetResID;
                UserGroupInfo targetResource = UserGroupManager.getInstance().getGroup( targetResID );
                // Checked before anything is written, so an unknown resource aborts the action
                // with the ticket data not yet changed by this method.
                if( targetResource == null )
                {
                    throw new IllegalStateException(
                            String.format( "Resource with ID \"%s\" does not exist.", targetResID )
                    );
                }
                ticket.getNewTicketData().put( Tickets.FIELD_RESOURCE_GUID, targetResID );

            } else
            {
                resourceOfTicketWillBe = ticket.getFieldValue( Tickets.FIELD_RESOURCE_GUID );
            }

            Long deadline = ticket.getFieldValue( Tickets.FIELD_DEADLINE );
            // A deadline already present on the ticket is kept; only a missing one is computed.
            if ( deadline == null )
            {
                setDeadlineIfPossible( resourceOfTicketWillBe, ticket );
            }
        }

        /**
         * Combines the ticket's priority with the given resource; when the timeline manager
         * returns no deadline, the field is left untouched rather than written as null.
         */
        private void setDeadlineIfPossible( GUID resourceId, OperationChangedTicket ticket )
        {
            Integer priorityId = ticket.getFieldValue( Tickets.FIELD_PRIORITY_ID );
            Date deadline =
                    ResourceTimelineManager.getInstance().calcDeadline( HDUsersAndGroups.getResourceId(resourceId), priorityId );
            if( deadline != null )
            {
                ticket.getNewTicketData().put( Tickets.FIELD_DEADLINE,  deadline.getTime());
            }
        }
    }

    /**
     * Handles action ids 8 and 6. It needs extension data carrying a target resource and, unlike
     * authorization, has no fallback to the ticket's current resource.
     */
    public static class EscalateTicketActionExtension implements TicketActionExtension
    {
        @Nullable
        private final ExtensionArguments.ResourceActionExtensionData extensionData;

        public EscalateTicketActionExtension( ExtensionArguments.ResourceActionExtensionData extData )
        {
            this.extensionData = extData;
        }

        @Override
        public void extendTicketAction( ActionVO action,
                                        OperationChangedTicket ticket,
                                        OperationNewReaStep reaStep,
                                        TicketSubOperations operations )
        {
            GUID targetResID = extensionData.getTargetResID();
            UserGroupInfo targetResource = UserGroupManager.getInstance().getGroup( targetResID );
            // Both checks run before anything is written, so a failure leaves the ticket data and
            // the step untouched.
            if( targetResource == null )
            {
                throw new IllegalStateException(
                        String.format( "Resource with ID \"%s\" does not exist.", targetResID )
                );
            }
            if( ticket.isNew() )
            {
                throw new IllegalStateException( "Ticket does not exist yet." );
            }

            // Set new resource
            GUID oldResID = ticket.getFieldValue( Tickets.FIELD_RESOURCE_GUID );
            // The old resource name is read before the resource field is overwritten; for example,
            // a move from a resource shown as First Level to one shown as Second Level yields
            // "First Level -> Second Level".
            String description = ExtensionUtils.getResourceDisplayName( oldResID )
                    + " -> "
                    + targetResource.getDisplayName();
            ticket.getNewTicketData().put( Tickets.FIELD_RESOURCE_GUID, targetResID );
            reaStep.getFields().put( ReaStepVO.FIELD_DESC, description );

            // Escalate slave tickets (optional)
            escalateSlaveTicketsIfRequested( ticket.getParentModel(), targetResource );

            // Auto-escalation
            if( action.getId() == 6 )
            {
                // Only action id 6 marks the ticket as auto-escalated; action id 8 leaves the
                // attribute as it was.
                ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_AUTOESCALATED, true );
            }
        }


        /**
         * Reassigns each slave ticket id listed in the extension data by opening it as a changed
         * ticket in the same operation model; an empty list does nothing.
         */
        private void escalateSlaveTicketsIfRequested(
                TicketOperationModel model, UserGroupInfo targetResource
        )
        {
            // One timestamp is taken before the loop, so all slaves receive the same last-changed
            // time.
            long lastChanged = System.currentTimeMillis();
            for( int slaveID : extensionData.getSlaveTicketIDs() )
            {
                OperationChangedTicket slave = model.changeExistingTicket(
                        TicketManager.getReader().getTicket( slaveID )
                );
                ExtensionUtils.escalateTicketSilently( slave, targetResource, lastChanged );
            }
        }

    }

}
