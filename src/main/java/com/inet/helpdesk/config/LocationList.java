package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;

@JsonData
public class LocationList extends ConfigList<LocationVO>
{

  /**
   * Get a new LocationList object from a json string
   *
   * @param str json string
   * @return a LocationList object
   */
  public static LocationList valueOf( String str )
  {
    // Parsing is delegated to ConfigList with this concrete class so the elements come back typed.
    return valueOf( str, LocationList.class );
  }
  
}
