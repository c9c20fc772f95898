/*
 * Declares the closed-date ticket field as a Long that is searched as a date under its ticket
 * field display name. Validation allows an absent value but not a negative one, and end users
 * viewing a slave ticket see the master ticket's closed date.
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
public class TicketAttributeClosedDate extends TicketAttribute<Long> {

  /**
   * Key for this attribute
   */
  public static final String KEY = "closeddate";

  /**
   * Creates a new instance
   */
  public TicketAttributeClosedDate() {
    super(createSearchTag());
  }

  /**
   * Static because it runs as the argument to super(...), before any instance exists.
   */
  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.Date, false, 100, "closeddate", true) {
      @Override
      public String getDisplayName() {
        return Tickets.getFieldDisplayName(KEY);
      }

    };
  }

  @Override
  public void validate(Long value) {
    super.validate(value);
    if (value == null) {
      return;
    }
    // Only non-null values get here because of the early return above; for example -1 fails here
    // while 0 passes.
    BasicFieldValidation.throwIfNegative(value.longValue());
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    return master;
  }

}
