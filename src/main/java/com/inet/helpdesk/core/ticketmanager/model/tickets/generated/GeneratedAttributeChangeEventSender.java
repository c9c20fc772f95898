package com.inet.helpdesk.core.ticketmanager.model.tickets.generated;

import com.inet.helpdesk.core.ticketmanager.model.tickets.GeneratedTicketAttribute;

import java.util.Collections;
import java.util.Map;

/**
 * Interface to send an event when a generated attribute of a ticket was changed.
 *
 */
public interface GeneratedAttributeChangeEventSender
{

    /**
     * Send a ticket change event for a changed generated attribute
     *
     * @param ticketId      the ID of the changed ticket
     * @param changes       the changed attributes with their old values
     */
    void sendEventForGeneratedAttributeChanged(int ticketId,
                                               Map<GeneratedTicketAttribute, Object> changes);

    /**
     * Send a ticket change event for multiple tickets with their changed generated attributes
     * @param changesByTicketId the changed attributes with their old values for multiple tickets
     */
    void sendEventForGeneratedAttributeChanged( Map<Integer, Map<GeneratedTicketAttribute, Object>> changesByTicketId );

    /**
     * Sends an event with a single changed generated attribute for one ticket.
     */
    default <T> void sendEventForGeneratedAttributeChanged( int ticketId, GeneratedTicketAttribute<T> attribute, T oldValue ) {
        // The map holds exactly one entry and cannot be modified, so implementations must not try
        // to add to or remove from it.
        Map<GeneratedTicketAttribute, Object> oldValues = Collections.singletonMap( attribute, oldValue );
        // This delegates to the single-ticket overload, so one attribute change produces the same
        // event as a map holding one entry.
        sendEventForGeneratedAttributeChanged(ticketId, oldValues );
    }

    /**
     * Removes the given ticket from the cache of generated attributes.
     *
     * @param ticketId the ID of the ticket that should be removed
     */
    void clearTicketFromCache( int ticketId );
}
