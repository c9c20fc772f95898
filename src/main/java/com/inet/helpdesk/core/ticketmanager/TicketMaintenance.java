package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.id.GUID;

import java.util.List;

/**
 * Methods that are only used in the core, prefer to manipulate the data via {@link TicketManipulator}
 *
 */
public interface TicketMaintenance
{

  /**
   * WARNING: Only used by the complete tickets delete
   *
   * Deletes this ticket and all readSteps finally from the database
   *
   */
  public void deleteTicket( int ticketID );

  /**
   * Deletes all tickets marked as deleted completely from the database and updates search index accordingly
   */
  void deleteAllTicketsMarkedAsDeleted();

  /**
   * deletes all tickets with a lastChangedDate before timeStamp finally from the database without checking the
   * isTicketDeleted attribute.
   * 
   * @param timeStamp a date in millis with tickets lastChangedDate before this argument to be deleted.
   */
  void deleteTicketsByDate( long timeStamp );

  /**
   * deletes all tickets within the given ID range
   *
   */
  void deleteTicketsByID( int fromID, int toID );

  /**
   * moves all tickets from resources marked as deleted to a new destination resource
   * 
   * @param resourceIDsToDelete the resources to delete
   * @param destinationResourceID the new destination
   * 
   */
  void moveAllTicketsFromDeletedResources( List<Integer> resourceIDsToDelete, int destinationResourceID );

  /**
   * Updates the processing time stored on the rea step with this ID. The flag is passed through
   * with the new value, so callers decide whether processing time counts as enabled for this step
   * rather than the maintenance code reading it from settings.
   */
  void updateReaStepProcessingTime( int readStepID, ProcessingTime processingTime, boolean processingTimeEnabled );

  /**
   * Sets all userAccountReferences to the default user account in all ticket and rea steps.
   ** 
   * @param defaultUserAccount
   *          the user ID to map all removed reference to
   * 
   */
  public void removeReferencesToUserAccountFromAllTicketsAndReaSteps( GUID defaultUserAccount );

  /**
   * Closes all Tickets with AutoFinishfeature after the given timeframe and adds information about that an logs/updates SLA if configured
   * @param timeframe
   *          number in days counting from today, must be positive
   */
  void closeAutoFinishableTickets( long timeframe );

  /**
   * Post actions after ticket status was applied for the action that deletes attachments.
   *
   * @param newStatus the new status that was applied
   */
  void applyActionAnlageLoeschen( int ticketID, ReaStepTextVO reaStepText, String newStatus );

}
