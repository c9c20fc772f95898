package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import javax.annotation.Nonnull;

/**
 * {@link TicketAttribute} for ticket attribute id {@link #KEY}. Defaults to <code>false</code>.
 */
public class TicketAttributeHasAttachments extends TicketAttribute<Boolean> {

  /**
   * Key for this attribute
   */
  public static final String KEY = "attachments";

  /**
   * Boxed constants, so valueAsInt always returns the same two instances.
   */
  private static final Integer FALSE = 0;

  private static final Integer TRUE = 1;

  /**
   * Creates a new instance
   */
  public TicketAttributeHasAttachments() {
    super(createSearchTag(), false);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.Integer, false, 100, "hasattachments",
                         false);
  }

  @Override
  public void validate(Boolean value) {
    super.validate(value);
    // Null is rejected despite the false default.
    BasicFieldValidation.throwIfNull(value);
  }

  /**
   * Converts the given value to the corresponding integer value
   *
   * @param value the value to convert
   * @return the corresponding integer value
   */
  public static Integer valueAsInt(boolean value) {
    // Maps true to 1 and false to 0, matching the integer search type of the tag.
    return value ? TRUE : FALSE;
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    return slave;
  }

}
