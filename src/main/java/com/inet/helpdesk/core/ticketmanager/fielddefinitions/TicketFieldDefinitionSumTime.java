package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;

/**
 * This is a column definition for the summed time of a ticket, displayed as hours and minutes.
 */
public class TicketFieldDefinitionSumTime extends TicketFieldDefinition
{

  /**
   * This is a column definition for the summed time of a ticket, displayed as hours and minutes.
   */
  public TicketFieldDefinitionSumTime()
  {
    super( Tickets.ATTRIBUTE_SUM_TIME, true, false );
  }

  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    // Zero or negative time shows as blank.
    if( ticket.getSumTime() <= 0 )
    {
      return "";
    }
    // The time is in minutes, e.g. 125 shows as "2:05".
    return String.format( "%d:%02d", ticket.getSumTime() / 60, ticket.getSumTime() % 60 );
  }
}
