package com.inet.helpdesk.core.data;

import java.util.List;

/**
 * Listener to get information about deleted / removed ticket.<br>
 * This is used for purpose of ticket deletion of subtables in plugins without ticket relation.
 */
public interface TicketDeletionMaintenanceListener
{

    /**
     * A ticket was deleted. This will not be called for archived or reverted operations.
     * 
     * @param deletedTicketIDs A List of ticket whose records could be deleted
     * @throws ServerDataException
     */
    void ticketsDeleted( List<Integer> deletedTicketIDs ) throws ServerDataException;
}
