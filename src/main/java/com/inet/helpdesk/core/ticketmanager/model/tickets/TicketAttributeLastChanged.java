/*
 * Declares the last-changed ticket field as a required, non-negative Long searched as a date under
 * its ticket field display name. End users of a slave ticket see the master's last-changed value.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import javax.annotation.Nonnull;

/**
 * {@link TicketAttribute} for ticket attribute id {@link #KEY}. Has no default value.
 */
public class TicketAttributeLastChanged extends TicketAttribute<Long> {

  /**
   * Key for this attribute
   */
  public static final String KEY = "lastchanged";

  /**
   * Creates a new instance
   */
  public TicketAttributeLastChanged() {
    super(createSearchTag());

  }

  /**
   * Static because it is evaluated as the super(...) argument, where instance members cannot yet
   * be used.
   */
  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.Date, false, 100, "lastchanged", true) {
      @Override
      public String getDisplayName() {
        return Tickets.getFieldDisplayName(KEY);
      }

    };
  }

  @Override
  public void validate(Long value) {
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
    // Null is rejected first because longValue() would throw on it.
    BasicFieldValidation.throwIfNegative(value.longValue());
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    return master;
  }

}
