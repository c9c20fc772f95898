package com.inet.helpdesk.core.data;

/**
 * Informations about the user who owns this ticket.
 *
 */
public interface TicketAccessInformations
{

    /**
     * Gets the ticket owner session ID
     *
     * @return sessionID of the ticket owner
     */
    public int getTicketOwnerSessionId();

    /**
     * Get the full name of the ticket owner
     *
     * @return name of the ticket owner
     */
    public String getTicketOwnerName();

    /**
     * Check if this is required ticket is included in the locked tickets.
     *
     * @param ticketID check for this ID
     * @return true if locked, false otherwise
     */
    public boolean isInTicket( int ticketID );
}
