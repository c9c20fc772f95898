package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Operations that are only used in the core, prefer to manipulate data via {@link TicketManipulator}
 *
 */
@Deprecated
public interface TicketManipulatorBackdoor
{

  /**
   * Sets the attachment flag of the ticket. Does not affect the contained reasteps.
   *
   * @param ticketId the id of the ticket to set the flag of.
   */
  void updateAttachmentFlag( int ticketId );

  /**
   * This method is only called when the restored text of a keyword comparison is removed in settings and in that case
   * the texts of all previous ReaStep should be restored to their real content.
   * 
   * @param readStepID
   * @param reaStepText
   *          the new text that should fully replace one that is unhidden again after clearing these restore texts.
   * @return
   * 
   */
  boolean updateReaStepTextWithoutCheckingServerOptions( int readStepID, ReaStepTextVO reaStepText );

  /**
   * Execute custom database changes but then cause next search index update for this ticket, once you commit db change
   *
   * @param <V>
   * @param ticketId
   * @param action
   * @return
   * @throws SQLException
   */
  public <V> V updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketId, Callable<V> action )
    throws SQLException;

  /**
   * Execute custom database changes but then cause next search index update for this ticket, once you commit db change
   *
   * @param <V>
   * @param ticketId
   * @param action
   * @param fileAttachmentDeleted if true the attachment flag of the ticket will be cleared
   * @return
   * @throws SQLException
   */
  public <V> V updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketId, Callable<V> action,
                                                                       boolean fileAttachmentDeleted )
    throws SQLException;

  /**
   * Execute custom database changes to change a TicketField but then cause next search index update for this ticket,
   * once you commit db change
   *
   * @param <V>
   * @param ticketId
   * @param reindexAsSoonAsPossible if true the ticket should be reindexed in the search even when a synchronous
   *          indexation prevents from that, otherwise the ticket might be missing for a queue until the batch update
   *          threads finish
   * @param action
   * @return
   * @throws SQLException
   */
  public <V> V updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketId, boolean reindexAsSoonAsPossible,
                                                                       Callable<V> action )
    throws SQLException;

  /**
   * Execute custom database changes but then cause next search index update for this ticket, once you commit db change
   * and add rea steps to note the changes of the tickets
   *
   * @param <V>
   * @param ticketId
   * @param action
   * @return
   * @throws SQLException
   */
  public <V> V updateTicketWithFieldChangeReaStepsAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketId,
                                                                                              Callable<V> action )
    throws SQLException;

  /**
   * This causes the index to be updated after the end of a db tranaction for a newly cerated ticket. Should be invoked
   * from listeners on {@link TicketCreationEvent}, because needs to happen after any fieldchanges happen.
   *
   * @param ticketId
   */
  public void notifyNewTicketCreatedUpdateSearchIndexAfterwardsAndSendEvent( int ticketId );

  /**
   * Because of restrictions in SQL Server, generated keys for tickets and rea steps must be generated and cannot be
   * queried via 'insert ...; select @@IDENTITY;'. Unfortunately the database side implementation does not return all
   * expected values and some of these IDs are incompatible.
   *
   * @return the generator for IDs that should be used in newly created tickets and rea steps
   */
  public IDGeneratorBackdoor getIDGenerator();

  /**
   * @return the backdoor to manipulate tickets in ways not provided from ordinary {@link TicketManipulator}
   *         functions
   */
  public static TicketManipulatorBackdoor getBackdoor()
  {
    // This only works if the manipulator returned by the factory also implements this interface.
    // Otherwise the cast throws ClassCastException.
    return (TicketManipulatorBackdoor)TicketManager.getManipulator();
  }

  /**
   * To generate IDs for tickets and rea steps, these calls are used.
   *
   */
  public interface IDGeneratorBackdoor
  {
    /**
     * IDs come from this generator because the database cannot reliably return generated keys on
     * insert. Tickets and rea steps have separate sequences.
     */
    int generateNewReaStepID();

    int generateNewTicketID();
  }
}
