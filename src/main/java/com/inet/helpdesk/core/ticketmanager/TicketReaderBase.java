package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.index.IndexSearchEngine;

import java.util.Collection;
import java.util.List;

/**
 * base for elements to read ticket data from the ticket server
 * 
 * 
 */
public interface TicketReaderBase
{

  /**
   * For writing code to calculate the sort values and to interpret the sort values during search.
   *
   * @return engine powered by similar structures that can sort and search for search texts for tickets
   */
  IndexSearchEngine<Integer> getSearchEngine();

  /**
   * Load a single ticket with the current users permission
   *
   * @param ticketID the ticket id of the ticket of interest
   * @return the ticket contained in a VO or null if there is no data found, for example if the current user has no
   *         permission to read this ticket.
   */
  public TicketVO getTicket( int ticketID );

  /**
   * Load the needed data per ReaStep for table. Check permission from current user. Rights for the fields comes from
   * ticket table.
   *
   * @param readStepID
   * @return data for ReaStep table with user rights
   */
  public ReaStepVO getReaStep( int readStepID );

  /**
   * Load the needed data per ReaStep for table and queue. Rights are not checked here
   *
   * @param readStepID
   * @return the text data of the ReaStep
   */
  public ReaStepTextVO getReaStepText( int readStepID );

  /**
   * Load the tickets with the current users permission
   *
   * @param ticketIDs the ticket ids of the tickets of interest
   * @return a list of tickets contained in the VO or an empty list if there is no data found, for example if the
   *         current user has no permission to read them. The order of tickets might be different to the order in
   *         ticketIDs list due to internal optimizations.
   */
  public List<TicketVO> getTickets( Collection<Integer> ticketIDs );

  /**
   * For writing code to implement search engines and to interpret the slave infos during search.
   *
   * @return engine powered by similar structures that can search for slave infos
   */
  public IndexSearchEngine<SlaveInfo> getSlaveInfoEngine();

  /**
   * Load the tickets that are bundled to the given master ticket
   *
   * @param masterIDGreaterThanZero the id of the master ticket
   * @param countSolvedOnFollowing
   * @return the tickets in the bundle
   */
  public List<TicketVOSingle> getTicketsInBundle( int masterIDGreaterThanZero, boolean countSolvedOnFollowing );

}
