package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;

import javax.annotation.Nonnull;

/**
 * {@link TicketAttribute} for ticket attribute id {@link #KEY}. Has no default value.
 */
public class TicketAttributeEscalationTime extends GeneratedTicketAttribute<Long> {

  /**
   * Key for this attribute
   */
  public static final String KEY = "escalationtime";

  /**
   * Creates a new instance
   */
  public TicketAttributeEscalationTime() {
    super(KEY);
  }

  @Override
  public Long getValueFor(int ticketId) {
    // Shares the handler cached by the escalation light.
    TicketTimelineInformations escalationData = TicketAttributeEscalationLight.getHandler().getEscalationData(ticketId);
    if (escalationData == null) {
      // Null when the ticket has no escalation data.
      return null;
    }
    return escalationData.getTargetTime();
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    // End users see the master's escalation target.
    return master;
  }

}
