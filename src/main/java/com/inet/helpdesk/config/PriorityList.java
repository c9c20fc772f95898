/*
 * Typed configuration list of PriorityVO entries. valueOf passes parsing to the ConfigList helper
 * with this class.
 */
package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;

/**
 * The config list of priorities
 */
public class PriorityList extends ConfigList<PriorityVO>
{
  public static PriorityList valueOf( String sValue )
  {
    return valueOf( sValue, PriorityList.class );
  }
}
