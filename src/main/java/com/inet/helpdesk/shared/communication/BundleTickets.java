package com.inet.helpdesk.shared.communication;

import java.io.IOException;

/**
 * Interface to bundle tickets
 */
public interface BundleTickets {

  /** Methode for bundling several tickets
   *
   * @param masterTicketId
   * @param tickets
   * @param informAll
   * @param behaviour
   * @throws IOException
   */
  void executeBundlingTickets(Integer masterTicketId, String tickets, boolean informAll, Integer behaviour)
      throws IOException;

}
