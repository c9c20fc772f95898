package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

/**
 * This extension is provided if the factory wants to update the ticket data just before the new ticketdata is written to the database.
 */
public interface UpdateTicketDataExtension
{

  /**
   * This method is called just before the ticket data is written to the ticket database.
   *
   * @param operation     the operation that will be written to the database
   * @param subOperations sub operations that may be used to perform further changes
   * @param newData       the ticket data that will be written to the database
   */
  void beforeWriteTicketData( OperationChangedTicket operation, TicketSubOperations subOperations, MutableTicketData newData );


  /**
   * The default priority is 0, shared by every extension that does not override this method.
   */
  default int getExecutionPriority()
  {
    return 0;
  }
}
