/*
 * Fills a new ticket's first step with data from a received mail whenever the creation arguments
 * carry mail data. The sender name, sender and receiver addresses and description are stored
 * through valid-or-default puts, and the received date becomes both the step's processing time and
 * the ticket's inquiry date. After that, a status that a mail trigger asked for is turned into a
 * fixed action chosen by status range, and it may also be written directly as the ticket's status.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.mail.reader.TMReceivedMailDataArgument;

/**
 * Sets data of the received mail to a new ticket.
 */
public class CreateTicketFromMailExtension implements CreateTicketExtensionFactory
{

	@Override
	public CreateTicketExtension createIfApplicable( OperationChangedTicket ticket, ExtensionArguments arguments,
			MutableTicketData ticketFields )
	{
		// No mail data means the ticket was not created from a mail, so null is returned and no
		// extension applies.
		TMReceivedMailDataArgument arg = (TMReceivedMailDataArgument)arguments.get( ExtensionArguments.EXTARG_EMAIL_DATA );
		if( arg != null )
		{
			return new ExtensionImpl( arg );
		}
		return null;
	}

	/**
	 * Set status according to what is received.
	 * 
	 * @param ticket ticket to modify
	 * @param args ExtensionArguments given while creating ticket
	 * @param mailData Data that arrived with mail
	 * @param operations operations on tickets
	 */
	public static void applyPossibleStatusSetByMailTrigger( OperationChangedTicket ticket, ExtensionArguments args,
			TMReceivedMailDataArgument mailData, TicketSubOperations operations )
	{
		if( mailData.getTicketStatusChangedByTrigger() != null )
		{
			// Raises trigger values below 100 to 100; for example 50 becomes 100, which matches
			// none of the branches below.
			int ticketStatusChangedByTrigger = Math.max( 100, mailData.getTicketStatusChangedByTrigger() );
			// Ranges are checked from the top: 400 and above applies action 7, 300 to 399 applies
			// action 2, and exactly 293 applies action -32.
			if( ticketStatusChangedByTrigger >= 400 )
			{
				operations.applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.empty(),
						ActionManager.getInstance().get( 7 ), ExtensionArguments.generateForSubOperation( args ) );
			}
			else if( ticketStatusChangedByTrigger >= 300 )
			{
				operations.applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.empty(),
						ActionManager.getInstance().get( 2 ), ExtensionArguments.generateForSubOperation( args ) );
			}
			else if( ticketStatusChangedByTrigger == 293
					&& ticket.getAttributeValue( Tickets.ATTRIBUTE_STATUS_ID ).intValue() != 293 )
			{
				operations.applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.empty(),
						ActionManager.getInstance().get( -32 ), ExtensionArguments.generateForSubOperation( args ) );
			}
			// Only when the dispatching step attribute is set is the clamped trigger value also
			// written directly as the status, overriding any status the action above set.
			if( ticket.getAttributeValue( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID ) != null )
			{
				ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_STATUS_ID, ticketStatusChangedByTrigger );
			}
		}
	}

	private class ExtensionImpl implements CreateTicketExtension
	{

		private TMReceivedMailDataArgument arg;

		public ExtensionImpl( TMReceivedMailDataArgument arg )
		{
			this.arg = arg;
		}

		@Override
		public void beforeCreate( OperationChangedTicket newTicket, OperationNewReaStep anfrageStep,
				TicketSubOperations operations )
		{
			// Each mail value goes through putValidOrDefaultValue, so an invalid value is replaced
			// by the field's default instead of being stored.
			anfrageStep.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_DESC, arg.getReaStepDescriptionString() );
			anfrageStep.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_USER_DISPLAY_NAME, arg.getSenderName() );
			anfrageStep.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_EMAIL_IN, arg.getSenderMail() );
			anfrageStep.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_EMAIL_AN, arg.getReceiverMail() );
			anfrageStep.getFields().putValidOrDefaultValue( ReaStepVO.FIELD_EMAIL_CC, arg.getReceiverCCMail() );
			anfrageStep.getFields().put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( arg.getReceivedDate() ) );
			newTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_INQUIRY_DATE, arg.getReceivedDate() );

			// Passes fresh, empty arguments instead of the creation arguments, so the sub-actions
			// derive their arguments from an empty set.
			CreateTicketFromMailExtension.applyPossibleStatusSetByMailTrigger( newTicket, ExtensionArguments.create(),
					arg, operations );
		}
	}

}
