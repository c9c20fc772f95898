/*
 * Sends ticket change events after generated attributes change. For each ticket it reads the
 * current ticket and wraps it in a view that returns the passed old values. It then clears the
 * ticket from the read cache and reads it again, so the second read reflects the stored values
 * rather than the cached entry. It compares that new ticket with the old values and gathers only
 * the tickets that really differ into one batch, which is dispatched as a single call. When there
 * is no current user, the dispatch runs inside a privileged scope.
 */
package com.inet.helpdesk.ticketmanager.internal.generated;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.GeneratedTicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.generated.GeneratedAttributeChangeEventSender;
import com.inet.helpdesk.ticketmanager.TicketReaderImpl;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOCacheCleaner;
import com.inet.helpdesk.ticketmanager.internal.IndexUpdateAndEvents;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Sends change events for tickets whose generated attributes have changed.
 */
public class GeneratedAttributeChangeEventSenderImpl implements GeneratedAttributeChangeEventSender{

	/**
	 * Receives the collected ChangedTicketVO batch; the cache cleaner and reader serve the
	 * read-clear-read sequence.
	 */
	private IndexUpdateAndEvents eventSender;
	private TicketReadDAOCacheCleaner cacheCleaner;
	private TicketReaderImpl reader;
	
	
	public GeneratedAttributeChangeEventSenderImpl( IndexUpdateAndEvents eventSender, TicketReadDAOCacheCleaner cacheCleaner, TicketReaderImpl reader ) {
		this.eventSender = eventSender;
		this.cacheCleaner = cacheCleaner;
		this.reader = reader;
	}

	
	@Override
	public void sendEventForGeneratedAttributeChanged(int ticketId, Map<GeneratedTicketAttribute, Object> oldValues) {
		// The single-ticket form wraps its arguments in a one-entry map and uses the batch path.
		sendEventForGeneratedAttributeChanged( Collections.singletonMap( ticketId, oldValues ) );
	};
	
	@Override
	public void sendEventForGeneratedAttributeChanged( Map<Integer, Map<GeneratedTicketAttribute, Object>> oldValueMap ) {
		List<ChangedTicketVO> changedTickets = new ArrayList<>();
		for( Map.Entry<Integer, Map<GeneratedTicketAttribute, Object> > entry : oldValueMap.entrySet() ) {
			int ticketId = entry.getKey();
			Map<GeneratedTicketAttribute, Object> oldValues = entry.getValue(); 
			TicketVO ticket = reader.getTicket( ticketId, TicketPermissionContext.artificialSupporterForDispatchedTicket() );
			// The old view is built from the read made before the cache is cleared; only the
			// attributes that are keys of oldValues are overridden.
			TicketVO old = new TicketVOChangedAttributes(ticket, oldValues );
			
			// Must happen between the two reads; without it the second read could return the same
			// cached ticket.
			cacheCleaner.clearTicket( ticketId );
			
			TicketVO neww = reader.getTicket( ticketId, TicketPermissionContext.artificialSupporterForDispatchedTicket() );
			
			// Only the attributes in oldValues are compared. A ticket whose values are all equal
			// is logged at debug level and left out of the batch.
			if( nothingChanged( neww, oldValues ) ) {
				HDLogger.debug( "[SendEventForGeneratedAttribute] no change in values for ticket " + ticketId );
			} else {
				changedTickets.add( new ChangedTicketVO( old, neww, Collections.emptySet() ) );
			}
			
		}
		
		if( !changedTickets.isEmpty() )
		{
			// With no current user account, a privileged scope is opened for the dispatch and
			// closed by try-with-resources afterwards. Otherwise the dispatch runs as the current
			// user.
			if( UserManager.getInstance().getCurrentUserAccountID() == null )
			{
				try( UserAccountScope sc = UserAccountScope.createPrivileged() )
				{
					eventSender.dispatchEvent(changedTickets);
				}
			}
			else
			{
				eventSender.dispatchEvent(changedTickets);
			}
		}
	}
	
	
	
	/**
	 * @return true if passed old values show no difference to the entity we got again from DB 
	 */
	private boolean nothingChanged(TicketVO neww, Map<GeneratedTicketAttribute, Object> oldValues) {
		// Objects.equals treats two nulls as equal. An empty map returns true, so such a ticket
		// never produces an event.
		for( Map.Entry<GeneratedTicketAttribute, Object> attr : oldValues.entrySet() ) {
			if( !Objects.equals( neww.getAttribute( attr.getKey() ), attr.getValue() ) ) {
				return false;
			}
		}
		return true;
	}


	/**
	 * If one of the values changed, this is wrapped to return those old values.
	 *
	 */
	private class TicketVOChangedAttributes extends TicketVO {

		private TicketVO ticket;
		/**
		 * Keys are generated attributes; the lookups below use containsKey, so a key mapped to
		 * null still counts as overridden.
		 */
		Map<GeneratedTicketAttribute, Object> oldValues;
		

		public TicketVOChangedAttributes(TicketVO ticket, Map<GeneratedTicketAttribute, Object> oldValues ) {
			this.ticket = ticket;
			// Copied so that later changes to the caller's map do not alter this view.
			this.oldValues = new HashMap<>( oldValues );
		}




		/**
		 * {@inheritDoc}
		 */
		@Override
		public <VALUE> VALUE getAttribute( TicketAttribute<VALUE> attribute )
		{
			// given the Hashmap, we don't need to loop over list and compare objects. containsKey should do it's job
			if( oldValues.containsKey( attribute ) ) {
				// Returns the stored old value, even when it is null, instead of asking the
				// wrapped ticket.
				return (VALUE) oldValues.get( attribute );
			} else {
				return ticket.getAttribute( attribute );
			}
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object getForKey( String key ) throws IllegalArgumentException
		{
			// Key-based lookups are not overlaid, so they return the newly read value, not the old
			// one.
			return ticket.getForKey( key );
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public <VALUE> boolean hasAttributeKey( TicketAttribute<VALUE> attribute )
		{
			if( oldValues.containsKey( attribute ) ) {
				return true;
			} else {
				return ticket.hasAttributeKey( attribute );
			}
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public Set<TicketAttribute<Object>> getIncludedAttributes()
		{
			// The union of the wrapped ticket's attributes and the overridden keys, so an old
			// value is reported even if the new ticket lacks that attribute.
			Set<TicketAttribute<Object>> set = new HashSet<>( ticket.getIncludedAttributes() );
			for( TicketAttribute<Object> attr : oldValues.keySet() ) {
				set.add( attr );
			}
			return set;
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public <VALUE> VALUE getValue( TicketField<VALUE> field )
		{
			// Fields are never overridden; only attributes carry old values.
			return ticket.getValue( field );
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public <VALUE> boolean hasFieldKey( TicketField<VALUE> field )
		{
			return ticket.hasFieldKey( field );
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public Set<TicketField<Object>> getIncludedFields()
		{
			return ticket.getIncludedFields();
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getID()
		{
			return ticket.getID();
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public <T> T getFieldOrAttributeValue( Field<T> fieldOrAttribute )
		{
			// The same overlay as getAttribute, applied to a lookup by Field: an overridden key
			// returns the old value.
			if( oldValues.containsKey( fieldOrAttribute ) ) {
				return (T) oldValues.get( fieldOrAttribute );
			} else {
				return ticket.getFieldOrAttributeValue( fieldOrAttribute );
			}
		}


		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			return ticket.toString();
		}
	}


	@Override
	public void clearTicketFromCache(int ticketId) {
		// Only evicts the cached ticket; no event is sent.
		cacheCleaner.clearTicket( ticketId );
	};

}
