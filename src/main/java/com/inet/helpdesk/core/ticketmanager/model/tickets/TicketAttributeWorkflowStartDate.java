/*
 * Defines the optional "workflowstartdate" attribute, a Long searched as a date that defaults to
 * null, with its display name taken from Tickets. Validation lets null through and rejects
 * negative values. In the end user view of a linked sub ticket, the sub ticket's own value is
 * used.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The "workflowstartdate" ticket attribute
 */
public class TicketAttributeWorkflowStartDate extends TicketAttribute<Long>
{
  /**
   * Unique key
   */
  public static final String KEY = "workflowstartdate";

  public TicketAttributeWorkflowStartDate()
  {
    super(createSearchTag(), null);
  }

  private static SearchTag createSearchTag()
  {
    return new SearchTag(KEY, SearchDataType.Date, false, 100, "workflowstartdate", false)
    {
      @Override
      public String getDisplayName()
      {
        return Tickets.getFieldDisplayName(KEY);
      }
    };
  }

  @Override
  public void validate(Long workflowStartDateValue)
  {
    super.validate(workflowStartDateValue);

    if (workflowStartDateValue != null)
    {
      // Zero passes this check; only values below zero throw.
      BasicFieldValidation.throwIfNegative(workflowStartDateValue);
    }
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave)
  {
    return slave;
  }
}
