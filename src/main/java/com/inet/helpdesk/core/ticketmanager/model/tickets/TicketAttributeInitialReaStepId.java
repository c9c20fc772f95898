package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

import javax.annotation.Nonnull;

/**
 * {@link TicketAttribute} for ticket attribute id {@link #KEY}. Has no default value.
 */
public class TicketAttributeInitialReaStepId extends TicketAttribute<Integer> {

  /**
   * Key for this attribute
   */
  public static final String KEY = "initialreastepid";

  /**
   * Creates a new instance
   */
  public TicketAttributeInitialReaStepId() {
    // No default value, yet validation forbids null.
    super(KEY);

  }

  @Override
  public void validate(Integer value) {
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
    // The ID must be set and positive; zero and negative IDs are both rejected.
    BasicFieldValidation.throwIfZero(value);
    BasicFieldValidation.throwIfNegative(value.intValue());
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    return slave;
  }

}
