package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * This is a column definition for the resubmission date field, as date.
 */
public class TicketFieldDefinitionResubmission extends AbstractTicketFieldDefinitionWithDate
{

  /**
   * This is a column definition for the resubmission date field.
   */
  public TicketFieldDefinitionResubmission()
  {
    // Both flags are false here, unlike the other field definitions.
    super( Tickets.FIELD_WIEDERVORLAGEDATE, false, false );
  }

}
