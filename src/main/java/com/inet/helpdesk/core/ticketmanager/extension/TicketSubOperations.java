package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Factories and their generated extensions will get instances of this class to modify content that is already being processed.
 */
public interface TicketSubOperations
{


  /**
   * Loads the reaSteps of the ticket with the given ID, narrowed by the bundle steps filter.
   */
  public List<ReaStepVO> getReaStepsForTicket( int ticketID, BundleStepsFilter bundleStepsFilter );

  /**
   * Applies the action directly to the operation. The extension arguments may be null.
   */
  public void applyAction( OperationChangedTicket changedTicket, MutableReaStepData newReaStep,
                           ReaStepTextVO changedReaStepText, ActionVO action, @Nullable ExtensionArguments extensionArguments );

  /**
   * Like applyAction, but the action is checked before it is applied.
   */
  public void applyActionWithChecks( OperationChangedTicket operation, MutableReaStepData reaStep, ReaStepTextVO reaStepText,
                                     ActionVO action, ExtensionArguments arguments );

  public void applyActionEditReaStepText( OperationChangedTicket newTicket, ExtensionArguments arguments );

  /**
   * Writes the flag for hiding the exceeded deadline straight to the database for the given
   * ticket.
   */
  public void updateDeadlineExFlagInDatabase( int ticketId, boolean hideExDeadline );

  void indexTicketTagDeadlineFailed( int ticketID );

  /**
   * Updates the ticket data of the given operation with checks.
   *
   * @param ticket the operation of the ticket that should be edited
   * @param newData the new ticket data
   */
  void updateTicketDataWithChecks( OperationChangedTicket ticket, MutableTicketData newData );
}
