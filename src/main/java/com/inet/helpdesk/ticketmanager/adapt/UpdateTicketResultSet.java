/*
 * Wraps a result set so that row updates and deletes for one ticket run inside the ticket
 * manipulator backdoor's callback, which by its method name refreshes the search index and sends
 * an event afterwards. Inserts are refused. The ticket ID given at construction names the affected
 * ticket, and -1 marks it as not set.
 */
package com.inet.helpdesk.ticketmanager.adapt;

import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.ResultSetDelegate;

/**
 * Updates a ticket and ensures that the search index is updated and events are sent.
 */
public class UpdateTicketResultSet extends ResultSetDelegate
{

    private int ticketId;

    public UpdateTicketResultSet(ResultSet rs, int ticketId)
    {
        super( rs );
        this.ticketId = ticketId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRow() throws SQLException
    {
        // -1 is the unset marker; without a real ticket ID the index update and event would have
        // no ticket to refer to, so this fails before the row is touched.
        if( ticketId == -1 )
        {
            throw new IllegalStateException( "Must specify a ticketId when updating a ticket! Like this: pst.setInt( UpdateCommandConstants.META_UPDATE_PARAMETER_TICKETID, ticketId );" );
        }
        TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticketId ,
                                                                        ( ) -> {
                                                                            // The row write is passed as a callback rather than
                                                                            // called directly, so it runs within the backdoor's
                                                                            // update for this ticket.
                                                                            super.updateRow(); return null; } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteRow() throws SQLException
    {
        if( ticketId == -1 )
        {
            throw new IllegalStateException( "Must specify a ticketId when deleting a ticket! Like this: pst.setInt( UpdateCommandConstants.META_UPDATE_PARAMETER_TICKETID, ticketId );" );
        }
        TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticketId , ( ) -> {
            super.deleteRow(); return null;
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertRow() throws SQLException
    {
        // Inserts are never delegated; any call throws, whatever the ticket ID.
        throw new UnsupportedOperationException("Cannot use this class to insert new tickets!");
    }

}
