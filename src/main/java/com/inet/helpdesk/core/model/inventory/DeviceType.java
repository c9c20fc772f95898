package com.inet.helpdesk.core.model.inventory;

import com.inet.annotations.JsonData;

/**
 * Data block for device types e.g. notebooks, pc, servers etc.
 */
@JsonData
public class DeviceType
{
  /**
   * Plain value object with no validation: any int id and null display name or image are stored as
   * given.
   */
  private int gerTypeId;

  private String displayName;

  private String image;

  /**
   * Left for JSON deserialization, which fills the fields directly; leaves the id at 0 and both
   * strings null.
   */
  @SuppressWarnings("unused")
  private DeviceType()
  {
    //JSON Constructor!
  }

  /**
   * create a new device entry
   * 
   * @param gerTypeId device type id for select ticket types 
   * @param displayName the displayname of a device
   * @param image the image of a device
   */
  public DeviceType( int gerTypeId, String displayName, String image )
  {
    this.gerTypeId = gerTypeId;
    this.displayName = displayName;
    this.image = image;
  }

  /**
   * get the device type id
   * 
   * @return {@link #gerTypeId}
   */
  public int getGerTypeId()
  {
    return gerTypeId;
  }

  /**
   * set the device type id
   * 
   * @param gerTypeId gerTypeId for a sub type of gerTicket, see {@link #gerTypeId}
   */
  public void setGerTypeId( int gerTypeId )
  {
    this.gerTypeId = gerTypeId;
  }

  /**
   * get the display name
   * 
   * @return displayname for the device type
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * set the display name
   * 
   * @param displayName the displayname for the device type
   */
  public void setDisplayName( String displayName )
  {
    this.displayName = displayName;
  }

  /**
   * set the image
   * 
   * @param image the image for this device
   */
  public void setImage( String image )
  {
    this.image = image;
  }

  /**
   * get the image
   * 
   * @return the image for this device
   */
  public String getImage()
  {
    return image;
  }

}
