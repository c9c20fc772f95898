/*
 * Creates, for action -5 only, an extension that marks the ticket's deadline as exceeded in the
 * database and indexes the ticket under the deadline-failed tag.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

/**
 * Extension for the deadline mahnen action (ID -5) that updates the deadline exceeded flag of the ticket in the
 * database and indexes the ticket for the deadline failed tag.
 */
public class DeadlineMahnenTicketActionExtensionFactory implements TicketActionExtensionFactory
{

	@Override
	public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, int actionID,
			ExtensionArguments arguments, MutableReaStepData reaStepData )
	{
		// Every other action ID returns null, so no extension runs for it.
		if( actionID == -5 )
		{
			return new DeadlineMahnenTicketActionExtension();
		}
		else
			return null;
	}

	private static class DeadlineMahnenTicketActionExtension implements TicketActionExtension
	{

		@Override
		public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep,
				TicketSubOperations operations )
		{
			int ticketID = ticket.getTicketId();
			// The flag is written before indexing; both calls use the ID of the ticket being
			// changed.
			operations.updateDeadlineExFlagInDatabase( ticketID, true );
			operations.indexTicketTagDeadlineFailed( ticketID );
		}
	}

}
