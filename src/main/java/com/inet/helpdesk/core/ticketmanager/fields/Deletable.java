package com.inet.helpdesk.core.ticketmanager.fields;

/**
 * Mark a field as deletable, if deleted the field should not be visible for user.
 */
public interface Deletable
{
  /**
   * true if the field is deleted and should not be visible for user.
   * 
   * @return true if deleted
   */
  public boolean isDeleted();
}
