/*
 * A JSON-stored membership that grants access to a text module. It holds a GUID and a user or
 * group Type, kept as the enum name and parsed back by getType.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

@JsonData
public class AutoTextMember
{
  private GUID id;
  private String type;

  @SuppressWarnings("unused")
  private AutoTextMember( )
  {
    // for JSON deserialization
  }

  public AutoTextMember( GUID id, Type type )
  {
    this.id = id;
    this.type = type.name();
  }

  public GUID getId()
  {
    return id;
  }

  public Type getType()
  {
    return Type.valueOf( type );
  }
}
