package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

/**
 * A factory may create this extension to add custom functions to the create ticket operation.
 */
public interface CreateTicketExtension
{

  /**
   * Called before the ticket is created. The default does nothing, so an implementation only
   * overrides it when it needs to adjust the ticket or its final reaStep.
   */
  default void beforeCreate( OperationChangedTicket changedTicket, OperationNewReaStep finalReaStep,
                             TicketSubOperations subOperations )
  {
    // nothing
  }
}
