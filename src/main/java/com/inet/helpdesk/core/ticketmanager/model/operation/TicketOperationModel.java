package com.inet.helpdesk.core.ticketmanager.model.operation;

import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import java.util.List;

/**
 * This class is responsible for managing the changes during the commit process.
 */

public interface TicketOperationModel {

  /**
   * Create a new Ticket for the model.
   * @param data the fields of the new ticket
   * @param attributes the attributes of the new ticket
   * @return the changed ticket of the model
   */
  OperationChangedTicket createNewTicket(final MutableTicketData data, final MutableTicketAttributes attributes);

  /**
   * Method to change an existing TicketVO
   * @param ticket the ticket to change
   * @return the changed ticket of the model
   */
  OperationChangedTicket changeExistingTicket(final TicketVO ticket);

  /**
   * Method to change an existing Ticket
   * @param ticketId the id of the ticket to change
   * @return the changed ticket of the model
   */
  OperationChangedTicket changeExistingTicket(final int ticketId);

  /**
   * Every ticket created or changed through this model, each as its own OperationChangedTicket.
   */
  List<OperationChangedTicket> getChangedTickets();



}
