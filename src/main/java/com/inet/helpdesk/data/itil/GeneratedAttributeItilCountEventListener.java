/*
 * Forwards an itil link count change to the generated attribute event sender: each changed ticket
 * is mapped to its previous link count under the itil count attribute, and the whole map is sent
 * in one call.
 */
package com.inet.helpdesk.data.itil;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.GeneratedTicketAttribute;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Listener to forward an itil count change to a generated attribute event.
 */
public class GeneratedAttributeItilCountEventListener implements ItilLinkManager.ItilLinkChangeListener
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void dataChanged( ItilLinkManager.ItilLinkChangeEvent event )
    {
        Map<Integer, Map<GeneratedTicketAttribute, Object>> map = new HashMap<Integer, Map<GeneratedTicketAttribute, Object>>();
        for( int ticketId : event.getChangedTickets() )
        {
            // The old count is stored, not the new one; for example, a slave just linked for the
            // first time reports 0.
            Integer oldValue = event.getCountChangeFor( ticketId ).getOldCount();
            map.put( Integer.valueOf( ticketId ), Collections.singletonMap( Tickets.ATTRIBUTE_ITIL_COUNT, oldValue ) );
        }
        // Sent once per event, even when no ticket changed.
        TicketManager.extending().getGeneratedAttributeEventSender().sendEventForGeneratedAttributeChanged( map );
    }

}
