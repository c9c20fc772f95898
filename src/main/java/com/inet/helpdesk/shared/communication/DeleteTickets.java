package com.inet.helpdesk.shared.communication;

import java.io.IOException;

/**
 * Interface to delete tickets.
 */
public interface DeleteTickets {

  /** Method to delete tickets.
   * @param ticketIds ids of all ticket which must be delete
   * @param informAll send notification
   * @param behaviour behaviour of the delete method
   * @param aufgabeBez 
   * @throws IOException if an I/O error occur while the method is executed.
   */
  void executeDelete(int[] ticketIds, boolean informAll, Integer behaviour, String aufgabeBez) throws IOException;

}
