package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.usersandgroups.api.BasicFieldValidation;

import javax.annotation.Nonnull;

/**
 * {@link TicketAttribute} for ticket attribute id {@link #KEY}. Has no default value.
 */
public class TicketAttributeEmailEingang extends TicketAttribute<String> {

  /**
   * Key for this attribute
   */
  public static final String KEY = "emaileingang";

  /**
   * Creates a new instance
   */
  public TicketAttributeEmailEingang() {
    // The cast picks the key-plus-default constructor over the SearchTag one.
    super(KEY, (String) null);

  }

  @Override
  public void validate(String value) {
    super.validate(value);
    // Null passes; set values longer than 50 characters are rejected.
    if (value != null) {
      BasicFieldValidation.throwIfLengthExceedsLimit(value, 50);
    }
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    // Each ticket keeps its own inbound mail value.
    return slave;
  }

}
