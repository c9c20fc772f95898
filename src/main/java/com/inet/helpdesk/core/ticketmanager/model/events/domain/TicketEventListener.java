package com.inet.helpdesk.core.ticketmanager.model.events.domain;

/**
 * Listener interested in ticket modifications.
 */
public interface TicketEventListener
{

    /**
     * Event handler method of this listener.
     *
     * @param ticketEvent ticket modification event
     */
    void handleEvent(TicketEvent ticketEvent);
}
