package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;

/**
 * The field definition from the "Termin" field
 *
 */
public class TicketFieldDefinitionAppointment extends AbstractTicketFieldDefinitionWithDate {

  /**
   * Create an new Definition for the appointment of tickets
   */
  public TicketFieldDefinitionAppointment() {
    // Both flags are passed as false to the date field base class.
    super(Tickets.FIELD_TERMINVEREINBARUNG, false, false);
  }


}
