/*
 * Static guard methods called before ticket operations. Each returns normally when its condition
 * holds and throws otherwise. A missing ticket or reaStep raises IllegalArgumentException, and a
 * disallowed state raises the help desk's illegal ticket state exception, with the status ID or
 * the ticket and action IDs in the message.
 */
package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.error.HDErrors;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.shared.model.Status;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TicketPreconditionChecks
{

	public static void throwIfTicketDoesNotExists( @Nullable TicketVO ticket, int ticketID ) {
		if ( ticket == null )
		{
			// The message comes from the ticket message bundle, with the ticket ID as its
			// argument.
			throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.ticketDoesNotExist", ticketID ) );
		}
	}

	public static void throwIfReaStepDoesNotExists( @Nullable ReaStepVO reaStep, int reaStepID )
	{
		if ( reaStep == null )
		{
			throw new IllegalArgumentException( String.format( "ReaStep with ID \"%d\" does not exist.", reaStepID ) );
		}
	}

	public static void throwIfTicketIsInquiry( @Nonnull TicketVOSingle ticket )
	{
		// Inquiry tickets are rejected whatever their status, including statuses that are not
		// closed or deleted.
		if( ticket.isInquiry() )
		{
			throw HDErrors.createIllegalTicketStateException( "Cannot modify ticket in status " + ticket.getStatusID() );
		}
	}

	public static void throwIfTicketIsClosedOrDeleted( @Nonnull TicketVO ticket )
	{
		// Rejects both closed and deleted tickets; throwIfTicketIsDeleted below lets closed
		// tickets pass.
		if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
		{
			throw HDErrors.createIllegalTicketStateException( "Cannot modify ticket in status " + ticket.getStatusID() );
		}

	}

	public static void throwIfTicketIsDeleted( @Nonnull TicketVO ticket ) {
		if( Status.isDeletedStatus( ticket.getStatusID() ) )
		{
			throw HDErrors.createIllegalTicketStateException( "Cannot modify ticket in status " + ticket.getStatusID() );
		}
	}

	/**
	 * throw an illegal ticket state exception if supporter tries to close or delete a bundle-slave-ticket
	 */
	public static void throwIfSupporterTriesToCloseOrDeleteSlaveTicket( TicketPermissionContext context, TicketVO ticket, ActionVO action ) {
		// All three must hold for the call to throw: the context has supporter access, the action
		// sets a closed or deleted status, and the ticket is a slave in a bundle. End users and
		// other actions on the ticket pass.
		if ( context.hasSupporterAccessToTicket() && Status.isClosedOrDeletedStatus( action.getStatusID() ) && ticket.isSlaveInBundle() ) {
			String msg = String.format( "sub-ticket can be closed only by enduser or by closing its master-ticket (ticketID=%d, actionID=%d)", ticket.getID(),action.getId() );
			throw HDErrors.createIllegalTicketStateException( msg );
		}
	}

}
