package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TextSearchParameters;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketSearchFilterOptions;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Functions that may need access to all data, without checking permissions, but must not reveal the data to the user, i.e. at printing tickets.
 * 
 *
 */
public interface TicketReaderForSystem extends TicketReaderBase
{

  /**
   * Search for tickets
   *
   * @param userID the current user as returned by ServerContext.getCurrentUser()
   * @param filterOptions the options the current user filtered
   * @return the ids that match the filter settings
   */
  List<Integer> searchTicketsForUser( int userID, TicketSearchFilterOptions filterOptions );


  /**
   * Search for tickets
   *
   * @param userID the current user as returned by ServerContext.getCurrentUser()
   * @param filterOptions the options the current user filtered
   * @param textSearchParameters text search parameter
   * @return the ids that match the filter settings
   */
  List<Integer> searchTicketsForUser( int userID, TicketSearchFilterOptions filterOptions,
                                      @Nullable TextSearchParameters textSearchParameters );

  /**
   * Load the ticket with all its steps
   * 
   * @param ticketID the ticket id of the ticket of interest
   * @return a list of steps or null if there is no data found
   */
  List<ReaStepVO> getReaStepsForTicket( int ticketID );

}
