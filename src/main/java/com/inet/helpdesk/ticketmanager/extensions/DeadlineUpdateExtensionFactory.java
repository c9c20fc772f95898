/*
 * Fills in a ticket's deadline from its resource and priority through two hooks. The update hook
 * beforeWriteTicketData recalculates it for an existing ticket whose priority is being changed.
 * The create hook is the inner extension that createIfApplicable returns for every creation, and
 * it sets the deadline for a new ticket that has a resource. Both paths leave an explicitly
 * supplied deadline alone and end in setDeadlineInMutableTicketData, which asks
 * ResourceTimelineManager for the target time. Updates count from the start date of the ticket's
 * dispatching step, while creation counts from the current time.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;

import java.util.Date;

import srv.controller.ticket.timeline.ResourceTimelineManager;

/**
 * Extension for ticket updates including fields.
 */
public class DeadlineUpdateExtensionFactory implements UpdateTicketDataExtension, CreateTicketExtensionFactory
{

    /**
     * Returns a fresh extension for every ticket creation; whether a deadline is needed is decided
     * later, inside beforeCreate.
     */
    @Override
    public CreateTicketExtension createIfApplicable( OperationChangedTicket ticket, ExtensionArguments arguments,
                                                     MutableTicketData ticketFields )
    {
        return new DeadlineUpdateExtension();
    }

    /**
     * Reads and writes the operation's new ticket data and also reads the old ticket for its
     * resource and dispatching step, so it can only run for tickets that already exist; server
     * option 256 must also be set.
     */
    @Override
    public void beforeWriteTicketData( OperationChangedTicket ticket, TicketSubOperations operations,
                                       MutableTicketData ticketData )
    {
        MutableTicketData fields = ticket.getNewTicketData();
        // recalculate only if the deadline was not set explicitly and the priority changes
        if( !fields.containsKey( Tickets.FIELD_DEADLINE ) && fields.get( Tickets.FIELD_PRIORITY_ID ) != null
            && ServerOptions.isOptionSet( 256 )
            && !ticket.isNew() /*as the new creation operation extensions are called later, omit the case here to prevent dual notification*/ )
        {
            // A resource set in this same change wins; otherwise the resource stored on the old
            // ticket is used, and with neither no deadline is computed.
            GUID resourceId;
            if( fields.hasValue( Tickets.FIELD_RESOURCE_GUID ) )
            {
                resourceId = fields.get( Tickets.FIELD_RESOURCE_GUID );
            }
            else
            {
                resourceId = ticket.getOldTicket().get().getResourceID();
            }
            if( resourceId != null )
            {
                if( ticket.getOldTicket().get().getDispatchingReaStepID() == null )
                {
                    return; //ticket without answ, this should not be
                }
                // The deadline is measured from when the ticket's dispatching step started, not
                // from now, so a priority change keeps the original starting point instead of
                // restarting the clock.
                long calculationStartDate = TicketManager.getReaderForSystem()
                                                         .getReaStep( ticket.getOldTicket()
                                                                            .get()
                                                                            .getDispatchingReaStepID() )
                                                         .getStartDate();
                setDeadlineInMutableTicketData( fields,
                                                fields.get( Tickets.FIELD_PRIORITY_ID ),
                                                resourceId,
                                                new Date( calculationStartDate ) );
            }
        }
    }

    /**
     * Create-time hook handed out by createIfApplicable; it computes the deadline only when a
     * resource is given and no deadline key was supplied.
     */
    private class DeadlineUpdateExtension implements CreateTicketExtension
    {

        @Override
        public void beforeCreate( OperationChangedTicket newTicket, OperationNewReaStep anfrageStep,
                                  TicketSubOperations operations )
        {
            // set the deadline of the new ticket
            MutableTicketData data = newTicket.getNewTicketData();

            if( !data.containsKey( Tickets.FIELD_DEADLINE ) && data.hasValue( Tickets.FIELD_RESOURCE_GUID ) )
            // default case, create or update ticket with resource and no deadline in arg
            {
                // The priority may be null here and is passed to the calculation as it is; the
                // deadline counts from the moment of creation.
                Integer prio = data.get( Tickets.FIELD_PRIORITY_ID );
                setDeadlineInMutableTicketData( data, prio, data.get( Tickets.FIELD_RESOURCE_GUID ), new Date() );
            }
        }

    }

    /**
     * Converts the resource GUID to the resource id the timeline manager works with, computes the
     * target time from fromStartTime for the priority, and stores it as epoch milliseconds; a null
     * result is written as null, so the deadline key is set in data either way.
     */
    private void setDeadlineInMutableTicketData( MutableTicketData data, Integer prio, GUID resourceId,
                                                 Date fromStartTime )
    {
        Date deadline = ResourceTimelineManager.getInstance()
                                               .calcTargetTime( HDUsersAndGroups.getResourceId( resourceId ),
                                                                prio,
                                                                fromStartTime );
        data.put( Tickets.FIELD_DEADLINE, deadline != null ? deadline.getTime() : null );
    }

    /**
     * Uses the default execution priority defined by CreateTicketExtensionFactory.
     */
    @Override
    public int getExecutionPriority()
    {
        return CreateTicketExtensionFactory.super.getExecutionPriority();
    }

}
