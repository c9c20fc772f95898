package com.inet.helpdesk.core.data;

import java.util.List;

/**
 *  All events from a ticket, e.g. ticket added, changed or removed.
 * 
 * @see InvalidateEvent
 * @deprecated Use {@link TicketDataChangeEvent} instead
 */
@Deprecated
public interface TicketDataChangeListener
{

    /**
     * Called after ticket data has changed.<br>
     * Tickets was deleted, archived, status of ticket change or information changed.<br>
     * Do not forget to update all internal lists where ticket is in!
     *
     * @param changedTickets A List of all changed tickets
     */
    void ticketsChanged( List<Integer> changedTickets );

    /**
     * Called before ticket data will be changed.<br>
     * Tickets will be deleted, archived, status of ticket will change or information will change.<br>
     * 
     * @param changedTickets A List of all tickets which will be change
     */
    void ticketsWillChange( List<Integer> changedTickets );

    /**
     * A new Ticket is added into the Database.<br>
     * Can be a new ticket or an archived ticket from restore.<br>
     * Do not forget to update the TicketID register and count how much can be inserted!
     *
     * @param newTickets A List of all changed tickets
     */
    void ticketsAdded( List<Integer> newTickets );

}
