package com.inet.helpdesk.core.ticketview;

import javax.annotation.Nonnull;

/**
 * Listen on ticket list changes, this is similar to a {@link TicketViewObserver} but is notified only when a
 * local part of a view should change
 */
public interface TicketListUpdateListener
{
    /**
     * Get the id of the view in use
     * @return the ticket view ID
     */
    @Nonnull
    public String getViewID();
    
    /**
     * The list of tickets changed.
     * 
     * @param event the ticket changes
     */
    public void ticketListChanged( TicketListUpdateEvent event );
}
