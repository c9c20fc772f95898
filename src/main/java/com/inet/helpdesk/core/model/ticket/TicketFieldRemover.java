package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.shared.model.Field;

import java.util.List;

/**
 * Remove additional fields from the field list for an edit action.
 */
public interface TicketFieldRemover
{

  /**
   * Remove additional fields from the field list for an edit or copy action.
   * 
   * @param fields List of the fields to edit or copy
   */
  public void removeUnwantedFields( List<Field> fields );
}
