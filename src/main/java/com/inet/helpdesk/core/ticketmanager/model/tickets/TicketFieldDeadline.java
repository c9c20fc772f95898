/*
 * Defines the optional "deadline" ticket field, a Long searched as a date. Null passes validation,
 * and other values must be non-negative. Sub tickets show the main ticket's deadline to end users.
 * Change steps format values with DateTimeUtils and use action id -17, so they carry no field name
 * prefix.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fielddefinitions.DateTimeUtils;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Locale;

/**
 * The "deadline" ticket {@link Field}
 */
public class TicketFieldDeadline extends TicketField<Long> {

  /**
   * Unique key
   */
  public static final String KEY = "deadline";

  public TicketFieldDeadline() {
    super(createSearchTag());
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.Date, false, 100, "deadline", true) {
      @Override
      public String getDisplayName() {
        return Tickets.getFieldDisplayName(KEY);
      }
    };
  }

  @Override
  public void validate(Long deadLineValue) {
    super.validate(deadLineValue);

    if (deadLineValue != null) {
      BasicFieldValidation.throwIfNegative(deadLineValue);
    }
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    return master;
  }

  @Override
  public String valueToString(Long fieldValue) {
    // Both sides of a change description are formatted this way; the base class turns null values
    // into an empty string before calling this.
    return DateTimeUtils.dateTimeToLongFormat(fieldValue);
  }

  @Override
  protected int getFieldChangeReaStepActionId() {
    return -17;
  }

  @Override
  public String getFieldDisplayName(Locale locale) {
    return Tickets.getFieldDisplayName(getKey(), locale);
  }
}
