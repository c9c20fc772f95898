package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.annotations.JsonData;

/**
 * Base of the value objects of the ticket fields (status, priority, category, ...): an entry with a
 * numeric ID, usually the primary key of its row, and a value to display. Its subclasses are JSON data.
 */
@JsonData
public abstract class FieldVO
{

  /**
   * Not declared by the model classes, so {@link GenericFieldsManager} does not map it to a column but
   * sets it from the first column through {@link #setId(int)}.
   */
  private int id;

  /**
   * For deserialization and for managers that set the ID afterwards; the ID is 0.
   */
  protected FieldVO()
  {
  }

  /**
   * @param id the ID of the entry
   */
  protected FieldVO( int id )
  {
    this.id = id;
  }

  /**
   * @return the ID of the entry
   */
  public int getId()
  {
    return id;
  }

  /**
   * @param id the ID of the entry
   */
  public void setId( int id )
  {
    this.id = id;
  }

  /**
   * @return the value to display for this entry
   */
  public abstract String getDisplayValue();

  @Override
  public int hashCode()
  {
    // The hash is the ID alone. Objects that are equal always share an ID, so subclasses that add
    // fields to equals still keep hash and equals consistent.
    return id;
  }

  /**
   * Equal if the other object is of exactly the same class and has the same ID; subclasses add their
   * own fields after calling this.
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    // getClass rather than instanceof, so two different field types with the same ID are never
    // equal.
    if( obj == null || getClass() != obj.getClass() )
    {
      return false;
    }
    return id == ((FieldVO)obj).id;
  }

  @Override
  public String toString()
  {
    return "id=" + id + ", displayValue=" + getDisplayValue();
  }
}
