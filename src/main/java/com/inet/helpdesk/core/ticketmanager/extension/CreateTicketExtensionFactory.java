/*
 * Declares how create-ticket extensions are offered: createIfApplicable gets the changed ticket,
 * its arguments and the mutable ticket data, and returns an extension or null.
 * getExecutionPriority defaults to 0.
 */
package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

import javax.annotation.Nullable;

/**
 * Implement to provide a custom extension to the create-ticket operation.
 */
public interface CreateTicketExtensionFactory
{

  @Nullable
  CreateTicketExtension createIfApplicable( OperationChangedTicket changedTicket, ExtensionArguments arguments,
                                            MutableTicketData ticketData );

  default int getExecutionPriority()
  {
    return 0;
  }

}
