/*
 * Declares the last-editor ticket field, which holds a GUID searched as an ID through the GUID
 * tokenizer. It has no default, and end users of a slave ticket see the master's last editor.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import javax.annotation.Nonnull;

/**
 * {@link TicketAttribute} for ticket attribute id {@link #KEY}. Has no default value.
 */
public class TicketAttributeLastEditorGuid extends TicketAttribute<GUID> {

  /**
   * Key for this attribute
   */
  public static final String KEY = "lasteditorid";

  /**
   * Creates a new instance
   */
  public TicketAttributeLastEditorGuid() {
    super(createSearchTag(), null);

  }

  private static SearchTag createSearchTag() {
    // The anonymous subclass only overrides getDisplayName, so the label comes from the ticket
    // field names.
    return new SearchTag(KEY, SearchDataType.ID, true, GuidTokenizer.INSTANCE, 100, "lasteditorid", false) {
      @Override
      public String getDisplayName() {
        return Tickets.getFieldDisplayName(KEY);
      }

    };
  }

  @Override
  public GUID copyValue(GUID value) {
    // Returns the same GUID instance rather than building a copy.
    return value;
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    return master;
  }

}
