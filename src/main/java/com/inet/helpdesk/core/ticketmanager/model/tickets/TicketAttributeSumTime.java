/*
 * Defines the "sumtime" integer ticket attribute, which starts at 0, is searched as a plain
 * integer and is shown under the name Tickets supplies for its key. Validation accepts only
 * non-null, non-negative values. In the end user view of a linked sub ticket, the value always
 * comes from the main ticket.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The "sumtime" ticket attribute
 */
public class TicketAttributeSumTime extends TicketAttribute<Integer>
{
  /**
   * Unique key
   */
  public static final String KEY = "sumtime";

  public TicketAttributeSumTime()
  {
    super(createSearchTag(), 0);
  }

  private static SearchTag createSearchTag()
  {
    return new SearchTag(KEY, SearchDataType.Integer, false, 100, "sumtime", false)
    {
      @Override
      public String getDisplayName()
      {
        return Tickets.getFieldDisplayName(KEY);
      }
    };
  }

  @Override
  public void validate(Integer sumTimeValue)
  {
    super.validate(sumTimeValue);

    BasicFieldValidation.throwIfNull(sumTimeValue);
    // So the default 0 passes, while -5 fails.
    BasicFieldValidation.throwIfNegative(sumTimeValue);
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave)
  {
    return master;
  }
}
