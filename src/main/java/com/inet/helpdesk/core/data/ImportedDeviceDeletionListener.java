package com.inet.helpdesk.core.data;

import java.util.List;

/**
 * The listener for deletion of all devices from one import.
 */
public interface ImportedDeviceDeletionListener
{

    /**
     * The devices of an import were removed.
     *
     * @param devicesDeleted the list of Ids of the devices that are deleted.
     * @throws ServerDataException if anything failed after the deletion
     */
    void devicesDeleted( List<Integer> devicesDeleted ) throws ServerDataException;
}
