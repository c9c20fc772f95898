package com.inet.helpdesk.shared.communication;

import com.inet.helpdesk.shared.model.ticket.NewTicketData;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Server operations on processing steps, ticket creation, reactivation, status triggers, automails
 * and autotext filling.
 */
public interface Processing {

  /**
   * This method create a new step in the processing history of the ticket.
   * 
   * @param noteWithoutAutoreplyMarker The note of the action to be performed without replacing the marker for the{@link AutoText
   *            automatic text}
   * @param currentReaStep that contains the informations about the processing step, the ticket id whose status should
   *            be updated the engineer who is responsible for this notification etc
   * @return Database row id of the new processing history entry, or null if an error occured
   * @throws IOException if an I/O error occur while the method is executed.
   */
  Integer insertProcessingStep( final String noteWithoutAutoreplyMarker,
                                final ReaStepData currentReaStep ) throws IOException;

  /**
   * Creates a new {@link TicketDataSet ticket}.
   * 
   * @param ticketData The {@link NewTicketData new ticket} including the ticket and rea step information
   * @param currentReaStep a final ReaStepData instance supplied by the client.
   * @return Returns null in error cases. Otherwise the @see {@link ReaStepData} field once supplied in the currentReaStep is
   *         filled and returned to the client.
   * @throws IOException if an I/O error occur while the method is executed.
   */
  ReaStepData createTicket( final NewTicketData ticketData,
                            final ReaStepData currentReaStep ) throws IOException;

  /**
   * Makes a ticket processable again.
   * 
   * @param currentReaStep the rea step containing the details for the reactivation.
   * @param ticketID The id of the {@link TicketDataSet ticket} which will be reactivated.
   * @param fromActionID 
   * @param onlyOpenSteps 
   * @param lefis creator of the request
   * @return ArrayList with the last processing step id for all slaves and the master
   * @throws IOException if an I/O error occur while the method is executed.
   */
  int[] reactivateTicket( final ReaStepData currentReaStep, int ticketID, int fromActionID, boolean onlyOpenSteps,
                          Integer lefis ) throws IOException;

  /**
   * Updates the comment of an processing step (reastep).
   *
   * @param reaID The id of the processing history to edit including the new comment
   * @param text the new text
   * @param isTicketLocked is the ticket locked
   * @return true, if the update was executed
   * @throws IOException if an I/O error occur while the method is executed.
   */
  boolean updateReastepText( final int reaID, final String text, final boolean isTicketLocked ) throws IOException;

  /**
   * Executes the status trigger of an {@link InternalAction} if an action leaves the status of an ticket unchanged.
   * 
   * @param ticketID the TicketDataSet containing the ticket id (aufID) and the new status of the ticket
   * @param actionID the ID of the InternalAction which will be executed.
   * @throws IOException if an I/O error occur while the method is executed.
   */
  void executeStatusTriggerIfActionDidNotChangeStatus( int ticketID, int actionID ) throws IOException;

  /**
   * Sends an AutoMail.
   * 
   * @param ticketID the TicketDataSet containing the ticket of the AutoMail to be send.
   * @param keyOfActionDbLogEntry the key of the log Entry for the Action db.
   * @param actionID the ID of the InternalAction which will be executed.
   * @throws IOException if an I/O error occur while the method is executed.
   */
  void executeSendAutomail( int ticketID, String keyOfActionDbLogEntry, int actionID ) throws IOException;

  /**
   * Sends an AutoMail to the logged in user.
   * 
   * @param ticketID the TicketDataSet containing the ticket of the AutoMail to be send.
   * @param usrID the UserDataSet from the logged in user.
   * @param keyOfActionDbLogEntry the key of the log Entry for the Action db.
   * @param actionID the ID of the InternalAction which will be executed.
   * @throws IOException if an I/O error occur while the method is executed.
   */
  void executeSendAutomailAndNotifyResource( int ticketID, int usrID,
                                             String keyOfActionDbLogEntry,
                                             int actionID ) throws IOException;

  /**
   * Searches for autotext placeholders in the given string and fills them
   * 
   * @param toFill
   *          The string containing the autotext placeholders
   * @param ticketID
   *          The id of the ticket to use for filling placeholders which require ticket context
   * @param userID
   *          The id of the (current) user to use for filling placeholders which require user context
   * @return The filled string
   * @throws IOException
   *           if an I/O error occur while the method is executed.
   */
  String fillAutoTextPlaceholders( String toFill, @Nullable Integer ticketID,
                                   @Nullable Integer userID ) throws IOException;
}
