package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

/**
 * A factory may create this extension to add custom behavior to a new reaStep action.
 */
public interface TicketActionExtension
{

  /**
   * Called for a new reaStep action that this extension was created for. The default does nothing.
   */
  default void extendTicketAction( ActionVO action, OperationChangedTicket changedTicket, OperationNewReaStep newReaStep,
                                   TicketSubOperations subOperations )
  {
    //do nothing
  }

}
