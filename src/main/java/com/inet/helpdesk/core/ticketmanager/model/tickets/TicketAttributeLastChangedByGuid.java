package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import javax.annotation.Nonnull;

/**
 * {@link TicketAttribute} for ticket attribute id {@link #KEY}. Has no default value.
 */
public class TicketAttributeLastChangedByGuid extends TicketAttribute<GUID> {

  /**
   * Key for this attribute
   */
  public static final String KEY = "lastchangedbyid";

  /**
   * Creates a new instance
   */
  public TicketAttributeLastChangedByGuid() {
    super(createSearchTag(), null);
  }

  private static SearchTag createSearchTag() {
    // Searched as an ID through the GUID tokenizer; the search tag keeps the default display name.
    return new SearchTag(KEY, SearchDataType.ID, true, GuidTokenizer.INSTANCE, 100, "lastchangedbyid", false);
  }

  @Override
  public GUID copyValue(GUID value) {
    // The same reference is returned, so the GUID value is shared rather than copied.
    return value;
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    // End users see the master's editor.
    return master;
  }

}
