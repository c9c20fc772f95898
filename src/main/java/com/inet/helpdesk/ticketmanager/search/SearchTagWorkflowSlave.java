package com.inet.helpdesk.ticketmanager.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * A {@link SearchTag} for determining if a sub-ticket is within a sub-ticket-workflow
 */
public class SearchTagWorkflowSlave extends SearchTag {

  /** The key */
  public static final String KEY = "workflowslave";
  
  /** Boolean value false */
  private static final Integer FALSE = 0;
  
  /** Boolean value true */
  private static final Integer TRUE = 1;
  
  /**
   * Create a new instance
   */
  public SearchTagWorkflowSlave() {
    // Stored as Integer 0 or 1; use valueAsInt to produce the value.
    super(KEY, SearchDataType.Integer, false, 100, "workflowslave", false);
  }
  
  /**
   * Helper to set a boolean value for this search tag
   * 
   * @param value
   *          The boolean value
   * @return TRUE for true and FALSE for false values
   */
  public static Integer valueAsInt(boolean value) {
    // TRUE and FALSE are private here, so this helper is the only way to get the stored values
    // from outside.
    return value ? TRUE : FALSE;
  }

}
