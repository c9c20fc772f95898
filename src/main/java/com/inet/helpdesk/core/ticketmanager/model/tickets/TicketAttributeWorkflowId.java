/*
 * Defines the optional "workflowid" integer attribute, which defaults to null and uses a plain
 * search tag without a display name override. Null passes validation, and any other value must be
 * non-negative. Linked sub tickets show their own value to end users.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The "workflowid" ticket attribute
 */
public class TicketAttributeWorkflowId extends TicketAttribute<Integer>
{
  /**
   * Unique key
   */
  public static final String KEY = "workflowid";

  public TicketAttributeWorkflowId()
  {
    super(createSearchTag(), null);
  }

  private static SearchTag createSearchTag()
  {
    return new SearchTag(KEY, SearchDataType.Integer, false, 100, "workflowid", false);
  }

  @Override
  public void validate(Integer workflowIdValue)
  {
    super.validate(workflowIdValue);

    // Only non-null values are range checked.
    if (workflowIdValue != null)
    {
      BasicFieldValidation.throwIfNegative(workflowIdValue);
    }
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave)
  {
    return slave;
  }
}
