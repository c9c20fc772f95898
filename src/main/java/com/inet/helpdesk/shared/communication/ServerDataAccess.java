package com.inet.helpdesk.shared.communication;

import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Read access to server settings, ticket lock holders, update polling, field settings and ticket
 * timelines.
 */
public interface ServerDataAccess {

  /**
   * Returns the {@link Properties} with the permanent server settings.
   * {@link SystemConstants#CAT_SERVER_SETTINGS}
   * 
   * @return The Properties
   * @throws IOException on IO errors
   */
  Properties getServerSettings() throws IOException;

  /** A Method to get the Owner of a Ticket
   *
   * @param ticketId the ID of the ticket
   * @return the Owner
   * @throws IOException if an I/O error occur while the method is executed.
   */
  String getTicketLockHolder( int ticketId ) throws IOException;

  /**
   * Helper method to check for updates on server.
   *
   * @param commands All supported commands for the update method.
   * The key is Command and the value is the command argument
   * @return The update parameters including the update changes
   * @throws IOException if an I/O error occur while the method is executed.
   */
  public Properties checkUpdateState( Properties commands ) throws IOException;

  /**
   * Get the settings for a specific field.
   *
   * @param field the name of the field
   * @return a field information data set
   * @throws IOException if an I/O error occur while the method is executed.
   */
  public FieldInformation getFieldInformation( String field ) throws IOException;

  /**
   * Getting the timeline informations for all followed tickets
   * 
   * @param tickets array with all ticket ids
   * @return list of TicketTimelineInformations
   * @throws IOException if an I/O error occur while the method is executed.
   */
  ArrayList<TicketTimelineInformations> getTimelinesForTicket( int[] tickets ) throws IOException;

}
