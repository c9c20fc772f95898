package com.inet.helpdesk.shared.communication;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.QuickTicketDataSet;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Server access to quick tickets. Failures are reported only as IOException, and the message text
 * is meant for a popup message.
 */
public interface QuickTicketAccess {

  /**
   * Updates the quick ticket on the server
   *
   * @param data shared quick ticket data set
   * @return only the new values will be return (id)
   * @throws IOException if an I/O error occurs. <br/>
   *           The i18n key is used (TODO) in the Exception message for the InputDialog.PopupMessage
   */
  QuickTicketDataSet updateQuickTicketData( QuickTicketDataSet data ) throws IOException;

  /**
   * Insert a new quick ticket on the server
   *
   * @param data quick ticket
   * @return generated id
   * @throws IOException if an I/O error occurs. <br/>
   *           The i18n key is used (TODO) in the Message for the InputDialog.PopupMessage
   */
  QuickTicketDataSet insertQuickTicketData( QuickTicketDataSet data ) throws IOException;

  /**
   * Delete a quick ticket
   *
   * @param kennID the ID of the quick ticket
   * @throws IOException if an I/O error occurs. <br/>
   *           The i18n key is used (TODO) in the Message for the InputDialog.PopupMessage
   */
  void deleteQuickTicketData( int kennID ) throws IOException;

  /**
   * Check if quick ticket DB is available
   *
   * @throws IOException if an I/O error occurs
   */
  void checkAvailable() throws IOException;

  /**
   * Executes QuickTicket on a given ticket and returns all relevant ids, if necessary it is ensured that no status changes are executed.
   * 
   * @param retries the number of retries
   * @param data all relevant data for the QuickTicket
   * @param lefis sender of the QuickTicket
   * @return a data object containing all relevant ids (newTicketId, newAnfrageReaId, newActionReaId) or null
   * @throws IOException if an I/O error occurs. <br/>
   *           The i18n key is used (TODO) in the InputDialog.PopupMessage
   */
  ApplyQTResult applyConstrainedQuickTicket( Integer retries, QuickTicketDataSet data, int lefis ) throws IOException;

  /**
   * Tests if the quickTicketName is already taken.
   *
   * @param gesID the GesID to check
   * @return true, if ID is already taken
   * @throws IOException if an I/O error occurs. <br/>
   *           The i18n key is used (TODO) in Message for the InputDialog.PopupMessage
   */
  boolean isQuickTicketNameAlreadyTaken( @Nonnull String gesID ) throws IOException;

  /**
   * Data object for apply operation.
   */
  @JsonData
  public class ApplyQTResult {
    /**
     * The ids of the ticket and of the two processing steps created when a quick ticket is
     * applied.
     */
    private int ticketId;

    private int anfrageReaId;

    private int actionReaId;

    public ApplyQTResult( int ticketId, int anfrageReaId, int actionReaId ) {
      this.ticketId = ticketId;
      this.anfrageReaId = anfrageReaId;
      this.actionReaId = actionReaId;
    }

    /**
     * A no-argument constructor for JSON deserialization, which fills the fields by reflection.
     */
    @SuppressWarnings("unused")
    private ApplyQTResult() {
    }

    public int getTicketId() {
      return ticketId;
    }

    public int getAnfrageReaId() {
      return anfrageReaId;
    }

    public int getActionReaId() {
      return actionReaId;
    }
  }
}
