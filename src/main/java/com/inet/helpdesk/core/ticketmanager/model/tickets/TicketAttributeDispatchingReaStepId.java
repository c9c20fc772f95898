/*
 * Declares an Integer ticket field searched through the GUID tokenizer and labelled by its ticket
 * field name. Its value is read per ticket, so end users of a slave ticket see the slave's own
 * value.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import javax.annotation.Nonnull;

/**
 * {@link TicketAttribute} for ticket attribute id {@link #KEY}. Has no default value.
 */
public class TicketAttributeDispatchingReaStepId extends TicketAttribute<Integer> {

  /**
   * Key for this attribute
   */
  public static final String KEY = "dispatchingreastepid";

  /**
   * Creates a new instance
   */
  public TicketAttributeDispatchingReaStepId() {
    super(createSearchTag());

  }

  /**
   * Static so it can be built inside the super(...) call; the anonymous subclass only swaps in the
   * ticket field display name.
   */
  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, GuidTokenizer.INSTANCE, 100, "dispatchingreastepid", false) {
      @Override
      public String getDisplayName() {
        return Tickets.getFieldDisplayName(KEY);
      }

    };
  }

  @Override
  public void validate(Integer value) {
    super.validate(value);
    // No rule applies beyond the inherited check, so zero and negative ids are accepted.
    if (value == null) {
      return;
    }
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    return slave;
  }

}
