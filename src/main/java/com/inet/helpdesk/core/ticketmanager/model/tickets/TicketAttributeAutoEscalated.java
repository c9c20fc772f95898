package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

import javax.annotation.Nonnull;

/**
 * {@link TicketAttribute} for ticket attribute id {@link #KEY}. Defaults to <code>false</code>.
 */
public class TicketAttributeAutoEscalated extends TicketAttribute<Boolean> {

  /**
   * Key for this attribute
   */
  public static final String KEY = "autoescalated";

  /**
   * Creates a new instance
   */
  public TicketAttributeAutoEscalated() {
    super(KEY, false);

  }

  @Override
  public void validate(Boolean value) {
    super.validate(value);
    // Null is rejected even though the default is false, so a stored value must always be set.
    BasicFieldValidation.throwIfNull(value);
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    // The escalation flag belongs to each ticket itself, so the slave shows its own value.
    return slave;
  }

}
