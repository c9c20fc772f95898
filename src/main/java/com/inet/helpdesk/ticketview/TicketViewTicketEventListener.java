/*
 * Singleton that turns each ticket event into the set of changed ticket IDs and sends that set to
 * every TicketListChangeMonitor registered with its EventDispatcher; monitors join and leave
 * through register and unregister.
 */
package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.thread.EventDispatcher;

import java.util.HashSet;

/**
 * Listener for ticket changes.
 */
public class TicketViewTicketEventListener implements TicketEventListener
{

    private static final TicketViewTicketEventListener INSTANCE = new TicketViewTicketEventListener();

    private final EventDispatcher<TicketListChangeMonitor> ticketListMonitors =
                                                                              new EventDispatcher<TicketListChangeMonitor>();

    private TicketViewTicketEventListener()
    {
        // singleton
    }

    /**
     * Get the current instance of {@link TicketViewTicketEventListener}.
     * 
     * @return the singleton
     */
    public static TicketViewTicketEventListener getInstance()
    {
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent( TicketEvent event )
    {
        // A set is used so that a ticket listed several times in one event is reported once. All
        // monitors receive this same set instance.
        HashSet<Integer> ids = new HashSet<Integer>();
        for( ChangedTicketVO ticket : event.getChangedTickets() )
        {
            ids.add( ticket.getTicketID() );
        }

        ticketListMonitors.dispatchEvent( monitor -> monitor.ticketChanged( ids ) );
    }

    /**
     * Register a listener.
     * 
     * @param monitor the listener
     */
    void register( TicketListChangeMonitor monitor )
    {
        ticketListMonitors.registerListener( monitor );
    }

    /**
     * Unregister a listener.
     * 
     * @param monitor the listener
     */
    void unregister( TicketListChangeMonitor monitor )
    {
        ticketListMonitors.unregisterListener( monitor );
    }

}
