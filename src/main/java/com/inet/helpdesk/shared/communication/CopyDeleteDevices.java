package com.inet.helpdesk.shared.communication;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.util.List;

/**
 * This interface is used if devices are deleted.
 */
@InternalApi
public interface CopyDeleteDevices {

  /**
   * Is called if a device is deleted.
   *
   * @param deletedIDs all deleted device ids
   * @throws IOException if an I/O error occur while the method is executed.
   */
  void afterDeleteDevice( List<Integer> deletedIDs ) throws IOException;

  /**
   * Is called if a device is copied.
   *
   * @param originID original device id
   * @param targetID new device id
   * @throws IOException if an I/O error occur while the method is executed.
   */
  void afterCopyDevice( int originID, int targetID ) throws IOException;
}
