package com.inet.helpdesk.core.ticketview;

import java.util.Collection;

/**
 * Update the ticket view tree of the current user.
 */
public interface ViewUpdateListener
{

    /**
     * Update the content of the given view.
     * 
     * @param view the view
     */
    void viewContentChanged( TicketViewState view );

    /**
     * The structure of the views or the display name or description or icon has changed.
     * This call contains an updated tree of all views.
     * 
     * @param views the list of updated views
     */
    void viewStructureChanged( Collection<TicketViewState> views );

}
