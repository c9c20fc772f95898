/*
 * Creates an extension for any action whose target status counts as closed or deleted, and that
 * extension stamps the ticket's close date with the current time.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.shared.model.Status;

/**
 * Class provides a extension for the {@link com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO actions} which
 * set a new status where the property Status#isClosedOrDeletedStatus is true.
 */
public class CloseTicketActionExtensionFactory implements TicketActionExtensionFactory
{

	@Override
	public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, int actionID,
			ExtensionArguments arguments, MutableReaStepData reaStepData )
	{
		ActionVO actionVO = ActionManager.getInstance().get( actionID );
		// An unknown action ID gives a null ActionVO, so no extension is created for it.
		if( actionVO != null && Status.isClosedOrDeletedStatus( actionVO.getStatusID() ) )
		{
			return new CloseTicketActionExtension();
		}
		return null;
	}

	private class CloseTicketActionExtension implements TicketActionExtension
	{

		public CloseTicketActionExtension()
		{
		}

		@Override
		public void extendTicketAction( ActionVO action, OperationChangedTicket opTicket, OperationNewReaStep reaStep,
				TicketSubOperations operations )
		{
			// The stamp is set on every such action, so closing a ticket again overwrites an
			// earlier close date.
			opTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_CLOSE_DATE, System.currentTimeMillis() );
		}
	}
}
