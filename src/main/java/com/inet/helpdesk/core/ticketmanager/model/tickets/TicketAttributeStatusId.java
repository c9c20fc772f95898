/*
 * Defines the integer "statusid" ticket attribute. Its search tag offers a map search whose
 * choices come from StatusManager's display names, and validation demands a non-null value. In the
 * end user view, a linked sub ticket shows the main ticket's status unless its own status is
 * closed or deleted.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.shared.model.Status;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Map;

/**
 * The "statusid" ticket attribute
 */
public class TicketAttributeStatusId extends TicketAttribute<Integer>
{
  /**
   * Unique key
   */
  public static final String KEY = "statusid";

  public TicketAttributeStatusId()
  {
    super(createSearchTag());
  }

  private static SearchTag createSearchTag()
  {
    return new SearchTag(KEY, SearchDataType.IntegerMap, false, 100, "statusid", true)
    {
      @Override
      public String getDisplayName()
      {
        return Tickets.getFieldDisplayName(KEY);
      }

      @Override
      public Map<? extends Comparable<?>, String> getMapData()
      {
        return StatusManager.getInstance().getAllAttributeDisplayNames(false);
      }
    };
  }

  @Override
  public void validate(Integer statusIdValue)
  {
    super.validate(statusIdValue);

    BasicFieldValidation.throwIfNull(statusIdValue);
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave)
  {
    // validate rejects null for this attribute, so the slave's status is read as a plain int.
    // Example: a closed or deleted slave keeps its own status, while an open one shows the
    // master's.
    int slaveStatus = slave.getAttribute(this);
    if (Status.isClosedOrDeletedStatus(slaveStatus))
    {
      return slave;
    }
    return master;
  }
}
