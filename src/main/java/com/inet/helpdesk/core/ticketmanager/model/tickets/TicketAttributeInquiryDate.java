/*
 * Declares the inquiry-date ticket field as a Long that is shown and searched as a date. Unlike
 * the closed date, it must always be set, and a slave ticket keeps its own inquiry date for end
 * users.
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
public class TicketAttributeInquiryDate extends TicketAttribute<Long> {

  /**
   * Key for this attribute
   */
  public static final String KEY = "inquirydate";

  /**
   * Creates a new instance
   */
  public TicketAttributeInquiryDate() {
    super(createSearchTag());

  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.Date, false, 100, "inquirydate", true) {
      @Override
      public String getDisplayName() {
        return Tickets.getFieldDisplayName(KEY);
      }

    };
  }

  @Override
  public void validate(Long value) {
    super.validate(value);
    // This runs before longValue() on the next line, which would throw on a null value. After
    // that, a value such as -5 is rejected while 0 passes.
    BasicFieldValidation.throwIfNull(value);
    BasicFieldValidation.throwIfNegative(value.longValue());
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    return slave;
  }

}
