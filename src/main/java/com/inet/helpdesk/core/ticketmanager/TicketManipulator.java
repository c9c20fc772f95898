package com.inet.helpdesk.core.ticketmanager;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for manipulating ticket data. If current user has no editing permission, implementations must throw an
 * exception (either {@link AccessDeniedException} or {@link PersistenceException} to signal that the operation should
 * be stopped immediately.
 * 
 * 
 */
public interface TicketManipulator
{

  /**
   * Create a new ticket. Fill in all necessary ticket data and also a step containing the text for the initial step.
   *
   * @param reaStepText initial Text of ticket
   * @param ticketData A collection of field values to apply for the ticket
   * @param msgID optional argument to remember the message id to fix threads for email
   * @return created ticket
   */
  TicketVO createTicket( ReaStepTextVO reaStepText, MutableTicketData ticketData, @Nullable String msgID,
                         @Nullable ExtensionArguments extensionArguments );

  /**
   * Add a comment to a ticket. This ticket is supposed to have been read before by the same user (and not by other
   * users). For targets which need this information, it should be supplied in
   * {@link ExtensionArguments#updatedTicketData}.
   *
   * You may not change any persistent data in {@link ExtensionArguments}!
   * 
   * @param reaStepText screen contents of comment to add
   * @param extensionArguments additional data for modules hooking in
   * @return added ReaStep.
   */
  int addComment( int ticketID, ReaStepTextVO reaStepText, ExtensionArguments extensionArguments );

  /**
   * Re-open a ticket. Doesn't check if all bundled tickets are already started.
   *
   * @param ticketID ID to re-open.
   */
  int reactivateTicket( int ticketID );

  /**
   * Delete a ticket. This ticket is supposed to have been read before by the same user (and not by other users). For
   * targets which need this information, it should be supplied in {@link ExtensionArguments#updatedTicketData}.
   *
   * You may not change any persistent data in {@link ExtensionArguments}!
   * 
   * @param ticketID ID to delete.
   * @param reaStepText screen contents of comment to add while deleting
   * @param extensionArguments additional data for modules hooking in
   */
  int deleteTicket( int ticketID, ReaStepTextVO reaStepText, ExtensionArguments extensionArguments );

  /**
   * Close a ticket. This ticket is supposed to have been read before by the same user (and not by other users).
   *
   * You may not change any persistent data in {@link ExtensionArguments}!
   * 
   * @param ticketID ID to close.
   * @param reaStepText screen contents of comment to add while closing
   * @param extensionArguments additional data for modules hooking in
   */
  int closeTicket( int ticketID, @Nullable ReaStepTextVO reaStepText, ExtensionArguments extensionArguments );

  /**
   * Function to set ticket read status to read
   * 
   * @param ticketID ID to change status of.
   * @return boolean whether update has been successful
   */
  boolean changeTicketStatusToRead( int ticketID );

  /**
   * Function to set ticket status to unread
   * 
   * @param ticketID ID to change status of.
   * @return boolean whether update has been successful
   */
  boolean changeTicketStatusToUnread( int ticketID );

  /**
   * Perform an action on a ReaStep and its corresponding ticket. This ticket is supposed to have been read before by
   * the same user (and not by other users).
   *
   * You may not change any persistent data in {@link ExtensionArguments}!
   *
   * @param reaStepID the ReaStep
   * @param extensionArguments additional data for modules hooking in
   * @param reaStepData informations that the user typed in to be added to the new ReaStepData
   * @param reaStepText additional notes of user for action
   * @param actionID the ActionID to be executed for ticket and ReaStep
   * @return readStepID of created step
   * @throws PersistenceException exception if current user has no permission to perform an action.
   */
  int applyAction( int reaStepID, @Nonnull MutableReaStepData reaStepData, @Nonnull ReaStepTextVO reaStepText,
                   ActionVO actionID, @Nullable ExtensionArguments extensionArguments )
                                                                                          throws PersistenceException;

  /**
   * Update data values of an existing ticket. This ticket is supposed to have been read before by the same user (and
   * not by other users).
   *
   * You may not change any persistent data in {@link ExtensionArguments}!
   *
   * @param ticketID ID to update.
   * @param ticketData A collection of field values to apply for the ticket
   */
  void updateTicketData( int ticketID, MutableTicketData ticketData );

  /**
   * Assign ReaStep to another person. This ticket is supposed to have been read before by the same user (and not by
   * other users).
   *
   * @param reaStepID the ReaStep to escalate
   * @param userID the target person to assign the ticket to.
   * @param reaStepText screen contents of comment to add while escalating
   * @param rebundleOption what to do with tickets bundeled to the current step
   * @return readStepID of created comment shown to the new ticket owner.
   */
  int escalateTicket( int reaStepID, GUID userID, ReaStepTextVO reaStepText,
                      boolean rebundleOption );

  /**
   * Bundles tickets for one ReaStep. This ticket is supposed to have been read before by the same user (and not by
   * other users). Dose not check if all tickets from same resource of region. Does not move agent information after
   * bundling. Sets the slaveID of tickets in idsOfTicketsToBundle to id of ticket that gets bundeled to and
   * sets BundleStatus to bundeled.
   * 
   * After elimination of the bundle column in the tickets or the introduction of a throughlink to bundles this method
   * must also take care about the bundle status of the target ticket and clients must use the same instance to ensure
   * correct synchronization of the bundle status. As long as the slave/master representation is not replaced any
   * attempt to replace this status should lead to an exception or similar fatal reaction to ensure that known failing
   * scenarios do not occur in a production system though undetected at production time.
   * 
   * @param idOfTicektToBundleTo the ticket to bundle all the others to
   * @param idsOfTicketsToBundle the ticket ids to bundle to the target ticket
   * @return the number of rows changed
   */
  int bundleTickets( int idOfTicektToBundleTo, List<Integer> idsOfTicketsToBundle );

  /**
   * Unbundles Tickets to one ReaStep. This ticket is supposed to have been read before by the same user (and not by
   * other users). Does not check if all tickets from same resource of the ticketList or if current user has permissions. Sets the slaveID of tickets in idsOfTicketsToUnbundle to 0 and
   * sets BundleStatus to open.
   * Removes delete tickets in the list, too.
   *
   * After elimination of the bundle column in the tickets or the introduction of a throughlink to bundles this method
   * must also take care about the bundle status of the related ticket and clients must use the same instance to ensure
   * correct synchronization of the bundle status. As long as the slave/master representation is not replaced any
   * attempt to replace this status should lead to an exception or similar fatal reaction to ensure that known failing
   * scenarios do not occur in a production system though undetected at production time.
   *
   * @param idOfTicketToUnBundleFrom the ticket to unbundle from
   * @param idsOfTicketsToUnbundle the tickets to unbundle
   * @return the number of updated/deleted rows
   */
  int unbundleTickets( int idOfTicketToUnBundleFrom, List<Integer> idsOfTicketsToUnbundle );

  /**
   * Modify the details of a step, which initiated the ticket, but keeping the person who actually made that step.
   *
   * You may not change any persistent data in {@link ExtensionArguments}!
   *
   * @param readStepID
   * @param reaStepText
   * @param extensionArguments The arguments given to the extension at a specified action
   * @return the number of updated rows in the database
   */
  int updateReaStepText( int readStepID, ReaStepTextVO reaStepText, @Nullable ExtensionArguments extensionArguments );

}
