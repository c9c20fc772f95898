package com.inet.helpdesk.core.model.ticket;

import java.io.IOException;

/**
 * Callback interface that will be called by the ticket api if a ticket
 * has been loaded from database.
 */
public interface TicketPermissionFilter {
    
    /**
     * Filter the permission of a loaded ticket.
     * Note that this method should only restrict permissions
     *  and that the filter method could be called more than once!
     * @param ticket the loaded ticket
     * @param info the permission object that can be modified by the filter
     * @throws IOException on filter error
     */
    void filterPermissions( Ticket ticket, TicketPermissionsInfo info ) throws IOException;
}
