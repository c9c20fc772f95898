package com.inet.helpdesk.ticketmanager.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * A {@link SearchTag} for determining if a sub-ticket is in a bundle
 */
public class SearchTagBundleSlave extends SearchTag {

  /** The key */
  public static final String KEY = "bundleslave";
  
  /** Boolean value false */
  public static final Integer FALSE = 0;
  
  /** Boolean value true */
  public static final Integer TRUE = 1;
  
  /**
   * Create a new instance
   */
  public SearchTagBundleSlave() {
    // Values are stored as Integer 0 or 1, not Boolean; valueAsInt must be used when writing them.
    super(KEY, SearchDataType.Integer, false, 100, "bundleslave", false);
  }
  
  /**
   * Helper to set a boolean value for this search tag
   * 
   * @param value
   *          The boolean value
   * @return TRUE for true and FALSE for false values
   */
  public static Integer valueAsInt(boolean value) {
    // Returns the shared constants, so a result can be compared against TRUE or FALSE.
    return value ? TRUE : FALSE;
  }
}
