/*
 * Clears the close date when an action reopens a ticket. createIfApplicable returns the extension
 * for every action id, and the extension acts only on an existing ticket whose old status is
 * closed or deleted and whose status attribute value in the operation is open.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.shared.model.Status;

/**
 * Extension for reopening a ticket.
 */
public class ReopenTicketActionExtensionFactory implements TicketActionExtensionFactory
{

    @Override
    public TicketActionExtension createIfApplicable( OperationChangedTicket ticket,
                                                     int actionID,
                                                     ExtensionArguments arguments,
                                                     MutableReaStepData reaStepData )
    {
        return new ReopenTicketActionExtension();
    }


    private class ReopenTicketActionExtension implements TicketActionExtension
    {

        @Override
        public void extendTicketAction( ActionVO action, OperationChangedTicket opTicket, OperationNewReaStep reaStep,
                                        TicketSubOperations operations )
        {
            // New tickets are excluded first, which also means getOldTicket is only read for
            // existing ones.
            if( !opTicket.isNew()
                    && Status.isClosedOrDeletedStatus( opTicket.getOldTicket().get().getStatusID() )
                    && Status.isOpenStatus( opTicket.getAttributeValue( Tickets.ATTRIBUTE_STATUS_ID ) ) )
            {
                // Writing null clears the close date; tickets that stay closed, or move between
                // open statuses, keep theirs.
                opTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_CLOSE_DATE, null );
            }
        }
    }

}
