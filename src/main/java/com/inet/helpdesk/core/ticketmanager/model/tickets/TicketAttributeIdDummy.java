package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.usersandgroups.api.Field;

/**
 * {@link Field} for the ticket attribute ticketid.
 */
public class TicketAttributeIdDummy extends Field<Integer> {

  /**
   * Creates a new instance
   */
  public TicketAttributeIdDummy() {
    // A plain Field, not a TicketAttribute, so it has no storage info or slave source.
    super("ticketid", (Integer) null);
  }

}
