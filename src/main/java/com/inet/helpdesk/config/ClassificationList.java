package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;

/**
 * A list of classifications. This list is serialized as text in app config.
 */
@JsonData
public class ClassificationList extends ConfigList<ClassificationVO>
{

  /**
   * Convenient method in order to interpret a JSONArray from the config as ClassificationList object automatically.
   *
   * @param str a string representing a json array.
   * @return a object of this type (here: ClassificationList).
   */
  public static ClassificationList valueOf( String str )
  {
    return ConfigList.valueOf( str, ClassificationList.class );
  }
}
