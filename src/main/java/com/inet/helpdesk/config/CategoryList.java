package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;

/**
 * Exists so a JSON array can be deserialized to a concrete element type of CategoryVO.
 */
public class CategoryList extends ConfigList<CategoryVO>
{

  /**
   * Convenient method in order to interpret a JSONArray from the config as CategoryList object automatically.
   *
   * @param str a string representing a json array.
   * @return a object of this type (here: CategoryList).
   */
  public static CategoryList valueOf( String str )
  {
    // Throws IllegalArgumentException unless the string starts with "[".
    return ConfigList.valueOf( str, CategoryList.class );
  }
}
