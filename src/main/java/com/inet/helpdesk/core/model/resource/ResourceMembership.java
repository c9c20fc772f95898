package com.inet.helpdesk.core.model.resource;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

/**
 * A membership of the current user.
 */
@JsonData
@InternalApi
public class ResourceMembership
{

  /**
   * Id of the resource this membership refers to.
   */
  private int id;

  /**
   * Whether the current user may write to that resource.
   */
  private boolean writeAccess;

  /**
   * Creates a new Object.
   */
  public ResourceMembership()
  {
    super();
  }

  /**
   * Creates a new object.
   * 
   * @param id of the resource.
   * @param writeAccess does the current user have write access to the resource.
   */
  public ResourceMembership( int id, boolean writeAccess )
  {
    super();
    this.id = id;
    this.writeAccess = writeAccess;
  }

  public void setId( int id )
  {
    this.id = id;
  }

  public void setWriteAccess( boolean writeAccess )
  {
    this.writeAccess = writeAccess;
  }

  public int getId()
  {
    return id;
  }

  public boolean isWriteAccess()
  {
    return writeAccess;
  }

}
