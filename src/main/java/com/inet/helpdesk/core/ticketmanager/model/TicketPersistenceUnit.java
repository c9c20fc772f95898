package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * The details of a ticket that have no column of their own, stored as JSON in tblTicketBinary: the
 * additional fields as a map of field key to JSON value, and general properties.
 */
@JsonData
public class TicketPersistenceUnit
{

  private HashMap<String, String> properties;

  private HashMap<String, String> fields;

  /**
   * For JSON and for {@link #createReplacementForCorruptedData()}: no properties and no fields.
   */
  private TicketPersistenceUnit()
  {
  }

  /**
   * @param properties the general properties, kept as given
   * @param fields map of field key to the JSON of its value, kept as given
   */
  public TicketPersistenceUnit( HashMap<String, String> properties, HashMap<String, String> fields )
  {
    // The maps are kept, not copied, so later changes by the caller show in this unit.
    this.properties = properties;
    this.fields = fields;
  }

  /**
   * Used when the stored details are missing or cannot be read: a unit without properties and fields,
   * so the ticket is read with the default values of its additional fields.
   *
   * @return an empty unit
   */
  public static TicketPersistenceUnit createReplacementForCorruptedData()
  {
    return new TicketPersistenceUnit();
  }

  /**
   * @return the properties, an empty map if there are none
   */
  public HashMap<String, String> getProperties()
  {
    // The empty map is new on each call and is not stored. While properties is null, changes to
    // the returned map are lost.
    return properties == null ? new HashMap<>() : properties;
  }

  /**
   * @return the map of field key to JSON value, an empty map if there are none
   */
  public HashMap<String, String> getFields()
  {
    // Same as for the properties: while fields is null, changes to the returned map are lost.
    return fields == null ? new HashMap<>() : fields;
  }

  @Override
  public int hashCode()
  {
    // Goes through the getters, so a null map hashes like an empty one, as equals needs.
    return 31 * getProperties().hashCode() + getFields().hashCode();
  }

  /**
   * Equal if properties and fields are equal; a missing map equals an empty one.
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null || getClass() != obj.getClass() )
    {
      return false;
    }
    TicketPersistenceUnit other = (TicketPersistenceUnit)obj;
    return getProperties().equals( other.getProperties() ) && getFields().equals( other.getFields() );
  }
}
