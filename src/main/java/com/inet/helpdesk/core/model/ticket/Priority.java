package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.Entry;

/**
 * Data block about a priority similar to state
 *
 * <UL>
 * <LI>{@link #getPrioName()} gets the displayname of a priority</LI>
 * <li>{@link #getPrioValue()} gets the value of the priority </li>
 * <LI>{@link #getFileName()} gets the path of the image which is saved on the
 * fileSystem</LI>
 * </UL>
 */
@JsonData
public class Priority
{

  /**
   * Stays 0 when not set.
   */
  private int prioValue = 0;

  private String prioName = null;

  private String fileName = null;

  /**
   * Empty constructor for JSON.
   */
  @SuppressWarnings("unused")
  private Priority()
  {
    //JSON Constructor!
  }

  /**
   * create a new priority block
   * 
   * @param name priority name
   * @param fileName fileName of the image
   * @param value the integer value of the priority
   */
  public Priority( String name, String fileName, int value )
  {
    this.prioName = name;
    this.prioValue = value;
    this.fileName = fileName;
  }

  /**
   * getter for the prioValue
   * 
   * @return {@link #prioValue}
   */
  public int getPrioValue()
  {
    return prioValue;
  }

  /**
   * get the displayname of a priority
   * 
   * @return {@link #prioName}
   */
  public String getPrioName()
  {
    return prioName;
  }

  /**
   * get the relative path to the image
   * 
   * @return {@link #fileName}
   */
  public String getFileName()
  {
    return fileName;
  }

  /**
   * Create a priority from the resource.
   * 
   * @param resource the resource.
   * @return the priority.
   */
  public static Priority fromResource( Entry resource )
  {
    // The entry's id becomes the priority value, and its image name becomes fileName. Throws
    // NullPointerException on a null entry.
    return new Priority( resource.getDisplayName(), resource.getImageName(), resource.getId() );
  }
}
