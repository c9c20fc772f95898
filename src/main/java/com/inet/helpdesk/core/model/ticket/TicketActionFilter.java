package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;

import java.io.IOException;
import java.util.List;

/**
 * The API to filter and modify the returned actions list for a ticket.
 */
public interface TicketActionFilter
{


  /**
   * Returns the available actions for a ticket
   * 
   * @param ticketId the ticketId which is used
   * @param actions An array list of Actions which can be modified/replaced/removed using the ActionVO.
   * @throws IOException In case an IO operation fails
   */
  public void filterActions( int ticketId, List<ActionVO> actions )
    throws IOException;
}
