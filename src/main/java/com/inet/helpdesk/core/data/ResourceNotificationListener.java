package com.inet.helpdesk.core.data;

import com.inet.annotations.InternalApi;

/**
 * Interface for informing listeners about changes of resource data
 */
@InternalApi
public interface ResourceNotificationListener
{
    /**
     * Informs previously registered classes that resource data (independent of their context menu) has changed.
     *
     * @param resourceID id of the changed resource
     * @param remove true if the resource was deleted/changed to inactive, false if it was added/activated
     * @param userID user id, which changed the resource
     * @param sessionID session in which the resource was changed
     */
    void notifyResource( int resourceID, boolean remove, int userID, int sessionID );
}
