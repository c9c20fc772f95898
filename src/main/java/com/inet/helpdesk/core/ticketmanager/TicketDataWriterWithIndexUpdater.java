package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.List;
import java.util.function.Consumer;

/**
 * Provides methods to write changes to the database. Also updating the ticket index.
 *
 */
public interface TicketDataWriterWithIndexUpdater
{
    
    /**
     * Gets the latest version of the ticket.<br>
     * Caution! Using this method could lead to unsolved conflicts when used with concurrent updateTicket(...) or updateTickets(...) calls!<br>
     * Prefer the external using of these calls instead.
     * 
     * @param ticketID the ID of the ticket to receive
     * @return the ticket to get (not a copy)
     */
    public TicketVO getTicket(int ticketID);
    
    /**
     * Updates more or less data of a ticket. Also updates and executes the index.
     *
     * @param ticketID  the ID of the ticket to update
     * @param updater a consumer to perform the updates upon. Is not required to wrap access to the various update method in ensureConnection().
     *                Usually this is a lambda expression where the data is read from some VO then the common ticket update methods are filled in or configured.<br>
     *                Eventually forces a reload of the ticket if a consumer updates it and wants to prevent updating it again later in the same {@link #updateTicket(int, Consumer)} method.
     *                In this case the oringinal updates would be lost in general. 
     */
    public void updateTicket(int ticketID, Consumer<TicketDataWriter> updater);
    
    /**
     * Updates more or less data att some tickets. Also updates the index and executes all related features.
     *
     * @param ticketIDs  the IDs of the ticket to update
     * @param updater a consumer to perform the updates upon. Is not required to wrap access to the various update method in ensureConnection().
     */
    public void updateTickets(List<Integer> ticketIDs, Consumer<TicketDataWriter> updater);




}
