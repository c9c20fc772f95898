/*
 * Sorts each ticket event's changed tickets into added and changed ID lists, then hands both lists
 * to every TicketDataChangeListener the plugin manager returns. A ticket with no old version
 * counts as added; any other counts as changed.
 */
package com.inet.helpdesk.ticketmanager.adapt;

import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards ticket events to all registered {@link TicketDataChangeListener}s, split into added and changed tickets.
 */
public class TicketEventToTicketChangeListener implements TicketEventListener {
    @Override
    public void handleEvent(TicketEvent ticketEvent) {
        List<Integer> changedTickets = new ArrayList<>();
        List<Integer> newAddedTickets = new ArrayList<>();
        for (ChangedTicketVO value : ticketEvent.getChangedTickets())
        {
            // A null old ticket means the ticket had no earlier state before this event, so it is
            // reported as added rather than changed.
            if ( value.getOldTicket() == null )
            {
                newAddedTickets.add( value.getTicketID() );
            }
            else
            {
                changedTickets.add( value.getTicketID() );
            }
        }

        for (TicketDataChangeListener listener : ServerPluginManager.getInstance().get(TicketDataChangeListener.class)) {
            // Empty lists are skipped so listeners are only called when there is something to
            // report; for an event with two new tickets and no edits, each listener gets one
            // ticketsAdded call and no ticketsChanged call.
            if (!newAddedTickets.isEmpty()) {
                listener.ticketsAdded(newAddedTickets);
            }
            if (!changedTickets.isEmpty()) {
                listener.ticketsChanged(changedTickets);
            }
        }
    }
}
