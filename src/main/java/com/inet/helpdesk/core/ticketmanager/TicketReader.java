package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ReaStepEmailUsersVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TextSearchParameters;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketSearchFilterOptions;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The related functions to load data from the ticket server. This data provider is not only hiding the database
 * connection and structure, but it is also applying a primary layer of restrictions to ensure the current users
 * privileges won't be violated even if it tries hard.
 * 
 * 
 */
public interface TicketReader extends TicketReaderBase
{
  /**
   * Load the tickets with the current users permission
   *
   * @param ticketIDs the ticket ids of the tickets of interest
   * @return a list of tickets, never null
   */
  @Override
  @Nonnull
  List<TicketVO> getTickets( Collection<Integer> ticketIDs );

  /**
   * Search for tickets
   *
   * @param options the options the current user filtered
   * @return the ids that match the filter settings
   */
  List<Integer> searchTicketsForUser( TicketSearchFilterOptions options );

  /**
   * Search for tickets
   *
   * @param options the options the current user filtered
   * @param textSearchParameters text search parameter
   * @return the ids that match the filter settings
   */
  List<Integer> searchTicketsForUser( TicketSearchFilterOptions options,
                                      @Nullable TextSearchParameters textSearchParameters );

  /**
   * Load the ticket with its all steps according to the users permission
   *
   * @param ticketID the ticket id of the ticket of interest
   * @param filter filter settings for bundle steps
   * @return a list of steps or null if there is no data found, for example if the current user has no permission to
   *         read this ticket.
   */
  List<ReaStepVO> getReaStepsForTicket( int ticketID, BundleStepsFilter filter );

  /**
   * The count of the current index
   *
   * @return the count of the index
   */
  int getIndexCount();

  /**
   * Getting the useremail which is used for sending the E-Mail
   * @param reastepID the id of reastep to get the email
   * @return useremail which is used for sending the E-Mail
   */
  ReaStepEmailUsersVO getReaStepEmailUsers( int reastepID );

  /**
   * Get a list of users who may receive future emails of all kind regarding ticketID
   *
   * @param ticketID
   *          a valid ticket ID
   * @return a list of users, is never null
   * @throws ServerDataException
   */
  public List<TicketEmailSenderInformation> getSenderInformationForTicket( int ticketID )
    throws ServerDataException;

}
