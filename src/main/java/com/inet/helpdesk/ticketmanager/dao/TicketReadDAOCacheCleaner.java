package com.inet.helpdesk.ticketmanager.dao;

/**
 * Used to drop cached ticket read entries after a write so later reads see the database again.
 */
public interface TicketReadDAOCacheCleaner
{
    /**
     * Removes the ticket from cache
     * @param ticketID the id of the ticket
     */
    public void clearTicket( int ticketID );

    /**
     * Removes the list of reasteps of the ticket from the cache
     * @param ticketID the ticketId to list the reasteps from
     */
    public void clearListOfReaSteps( int ticketID );

    /**
     * Removes the reastep with these id from the cache
     * @param reaStepID the id of the reastep
     */
    public void clearReaStep( int reaStepID );

    /**
     * Removes the reastep text with these id from the cache
     * @param reaStepID the id of the reastep
     */
    public void clearReaStepText( int reaStepID );

    /**
     * Removes the list of tickets in a bundle from the cache
     * @param bundleID the bundleID of the tickets to list
     */
    public void clearListOfTicketsInBundle( int bundleID );
}
