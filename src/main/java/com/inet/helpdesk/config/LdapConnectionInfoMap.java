/*
 * A HashMap of LdapConnectionInfo whose keys are opaque ids. It is parsed from and printed to JSON
 * with Json, and get looks entries up by connection name rather than by key.
 */
package com.inet.helpdesk.config;

import com.inet.lib.json.Json;

import java.util.HashMap;
import java.util.Map;

public class LdapConnectionInfoMap extends HashMap<String,LdapConnectionInfo>
{

  LdapConnectionInfoMap()
  {
    // restrict construction to this package
  }

  /**
   * @param str the json string to convert
   * @return a connection map
   */
  public static LdapConnectionInfoMap valueOf( String str )
  {
    // Only text that looks like a JSON object is accepted.
    if( !str.startsWith( "{" ) )
    {
      throw new IllegalArgumentException( "invalid value: " + str );
    }
    return new Json().fromJson( str, LdapConnectionInfoMap.class );
  }
  
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    new Json().toJson( this, builder );
    return builder.toString();
  }

  @Override
  public LdapConnectionInfo get( Object name )
  {
    for (Map.Entry<String, LdapConnectionInfo> entry : entrySet()) {
      // Linear scan that ignores the keys; the first entry with an equal name wins, and null is
      // returned when none matches.
      if(entry.getValue().getName().equals( name )){
        return entry.getValue();
      }
    }
    return null;
  }

}
