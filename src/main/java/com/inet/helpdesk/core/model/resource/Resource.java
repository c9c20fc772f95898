package com.inet.helpdesk.core.model.resource;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.AbstractData;
import com.inet.helpdesk.shared.model.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * All informations about a resource
 * <ul>
 * <li>{@link Resource#getChildren()} returns an array of all child resources</li>
 * <li>{@link Resource#getDisplayName()} returns the corresponding displayName</li>
 * <li>{@link Resource#getId()} returns the database id of this resource</li>
 * <li>{@link Resource#getImageName()} returns the ImageName as a String</li>
 * <li>{@link Resource#getTypeId()} returns the type of the resource</li>
 * <li>{@link Resource#getTotalCount()} return the number of tickets in this resource</li>
 * <li>{@link Resource#getUnreadCount()} return the number of unread tickets in this resource</li>
 * </ul>
 */
@JsonData
public class Resource extends AbstractData
{
  private static final long serialVersionUID = 1L;

  private ArrayList<Resource> children = new ArrayList<Resource>();

  private int numberOfTickets;

  private int unreadCount;

  /**
   * -1 until a version is set.
   */
  private int version = -1;

  /**
   * Default Constructor
   */
  public Resource()
  {
    super();
  }

  /**
   * Constructor
   * 
   * @param typeId
   * @param keyId
   * @param name
   * @param totalCount
   * @param unreadCount
   */
  public Resource( int typeId, int keyId, String name, int totalCount, int unreadCount )
  {
    super( typeId, keyId, name );
    numberOfTickets = totalCount;
    this.unreadCount = unreadCount;
  }

  /**
   * add a child into the children array
   * 
   * @param childResource {@link Resource}
   */
  public void addChild( Resource childResource )
  {
    if (childResource != null)
    {
      children.add( childResource );
    }
  }

  /**
   * get all children of this resource
   * 
   * @return ArrayList<Resource> children
   */
  public ArrayList<Resource> getChildren()
  {
    return children;
  }

  /**
   * Get the count of all tickets in the ticket table for this resource
   * 
   * @return int all tickets
   */
  public int getTotalCount()
  {
    return numberOfTickets;
  }

  /**
   * Get the count of all unread tickets in the ticket table for this resource
   * 
   * @return int all unread tickets
   */
  public int getUnreadCount()
  {
    return unreadCount;
  }

  /**
   * sort the children based on their typeId and their name, propagate the write access and sum up the ticket counts
   * of the children
   * 
   * @param parentWritable
   * @param superviserDisplayName
   */
  @Override
  public void updateTreeData( final Boolean parentWritable, final String superviserDisplayName )
  {
    Collections.sort( children, new Comparator<Resource>()
    {
      @Override
      public int compare( Resource o1, Resource o2 )
      {
        if (o1.getTypeId() != o2.getTypeId())
        {
          // Children of a different type sort before those sharing this resource's own type id, so
          // same-typed sub-resources go last.
          return o1.getTypeId() == Resource.this.getTypeId() ? 1 : -1;
        }
        // For type 7, entries flagged RESOURCE_ITILMASTERTYPE come first; a missing flag counts as
        // false. Equal ids compare as 0, otherwise the name decides.
        if (o1.getTypeId() == 7)
        {
          Boolean type2 = (Boolean)o2.getData( Field.RESOURCE_ITILMASTERTYPE, Boolean.FALSE );
          Boolean type1 = (Boolean)o1.getData( Field.RESOURCE_ITILMASTERTYPE, Boolean.FALSE );
          if (type2.booleanValue() != type1.booleanValue())
          {
            return type2 ? 1 : -1;
          }
          else if (o1.getId() == o2.getId())
          {
            return 0;
          }
        }
        else
        {
          if (o1.getTypeId() == 2)
          {
            // Type 2 sorts by descending id, so names are never compared. Subtraction can overflow
            // for ids of opposite sign far apart, e.g. MAX_VALUE and -1.
            return o2.getId() - o1.getId();
          }
        }
        // A null display name is treated as empty, so it sorts before any non-empty name.
        String str1 = o1.getDisplayName() == null ? "" : o1.getDisplayName();
        String str2 = o2.getDisplayName() == null ? "" : o2.getDisplayName();
        // For type 9 the entry whose name equals superviserDisplayName goes first; a null
        // superviserDisplayName matches nothing.
        if (o1.getTypeId() == 9)
        {
          if (str1.equals( superviserDisplayName ))
          {
            return -1;
          }
          else if (str2.equals( superviserDisplayName ))
          {
            return 1;
          }
        }
        return str1.compareToIgnoreCase( str2 );
      }
    } );
    Boolean writable = (Boolean)getData( Field.RESOURCE_WRITABLE, null );
    // Only an explicit false from the parent is inherited, and only when this resource has no own
    // RESOURCE_WRITABLE value. An own value always wins over the parent's.
    if (parentWritable != null && writable == null && !parentWritable)
    {
      setWriteable( false );
      writable = parentWritable;
    }

    // Counts add onto the values already held, so calling this twice on one tree counts the
    // children twice.
    if (children.size() > 0)
    {
      // With no fixed writability, the resource stays writable only if at least one child is
      // writable after its own update.
      if (writable == null)
      {
        boolean atLeastOneWriteable = false;
        for (Resource ds : children)
        {
          // Children update first, so their totals already include grandchildren before they are
          // added here. Example: child totals 3 and 4 plus own 2 give 9.
          ds.updateTreeData( writable, superviserDisplayName );
          atLeastOneWriteable |= ds.isWriteable();

          numberOfTickets += ds.getTotalCount();
          unreadCount += ds.getUnreadCount();
        }
        if (!atLeastOneWriteable)
        {
          setWriteable( false );
        }
      }
      else
      {
        for (Resource ds : children)
        {
          ds.updateTreeData( writable, superviserDisplayName );
          numberOfTickets += ds.getTotalCount();
          unreadCount += ds.getUnreadCount();
        }
      }
    }
  }

  /**
   * Checks if there is a child with the given id and return the child with this id
   * 
   * @param id
   * @return Resource
   */
  public Resource getChildByID( int id )
  {
    // Only direct children are searched, not grandchildren. Returns null if none matches; on
    // duplicate ids the first in the current order wins.
    for (Resource ds : children)
    {
      if (ds.getId() == id)
      {
        return ds;
      }
    }
    return null;
  }

  /**
   * String Representation of this Object for more Information About this Resource
   */
  @Override
  public String toString()
  {
    return "Resource: type=" + getTypeId() + ", id=" + getId() + ", name=" + getDisplayName();
  }

  /**
   * Set the version.
   * 
   * @param version the version number.
   */
  public void setVersion( int version )
  {
    this.version = version;
  }

  /**
   * Get the version.
   * 
   * @return the version number.
   */
  public int getVersion()
  {
    return version;
  }
}
