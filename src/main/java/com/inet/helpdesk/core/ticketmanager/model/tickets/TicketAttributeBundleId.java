package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

import javax.annotation.Nonnull;

/**
 * {@link TicketAttribute} for ticket attribute id {@link #KEY}. Has no default value.
 */
public class TicketAttributeBundleId extends TicketAttribute<Integer> {

  /**
   * Key for this attribute
   */
  public static final String KEY = "bundleid";

  /**
   * Creates a new instance
   */
  public TicketAttributeBundleId() {
    super(KEY, null);

  }

  @Override
  public void validate(Integer value) {
    super.validate(value);
    // Null is allowed because the attribute has no default; only set values are checked.
    if (value == null) {
      return;
    }
    BasicFieldValidation.throwIfNegative(value.intValue());
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    // Bundle membership is per ticket, so the slave keeps its own ID.
    return slave;
  }

}
