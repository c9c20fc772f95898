package com.inet.helpdesk.core.data;

import java.sql.ResultSet;

/**
 * Provides connection requiring database access for the Swing client's Quick Ticket handling.
 */
public interface SwingClientQuickTicketResultSetGenerator
{
    /**
     * Prepare a result set for all quick tickets ordered by bezeichnung
     * @return the result set
     */
    public ResultSet getAllQuickTicketsOrderedByBezeichnung();

    /**
     * Prepare a result set with optional detailed data for a quick ticket
     * @param quickTicketId the id-nr of the quick ticket.
     * @return the result set
     */
    public ResultSet getQuickTicketById(int quickTicketId);
}
