package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.cache.MemorySize;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.usersandgroups.api.FieldValidationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An simple, mutable map of values, e.g. for Ticket Property Data. <br>
 * Only supports {@link TicketAttribute} as keys.
 *
 */
@SuppressWarnings( "unchecked" )
public class MutableTicketAttributes implements MemorySize
{

  private Map<TicketAttribute<Object>, Object> map;

  public MutableTicketAttributes()
  {
    map = new HashMap<>();
  }

  /**
   * Put a value into the map. If the value is invalid, a {@link FieldValidationException} will be thrown.
   * @param <VALUE> type of value
   * @param attribute attribute
   * @param value value to validate and set
   */
  public <VALUE> void put( TicketAttribute<VALUE> attribute, VALUE value )
  {
    // Validation runs before storing, so a rejected value leaves any earlier entry for this
    // attribute unchanged.
    try
    {
      attribute.validate( value );
    }
    catch( FieldValidationException ex )
    {
      // The attribute key is put in front of the message so the error names the attribute that
      // failed; the original exception is kept as the cause.
      throw new FieldValidationException( attribute.getKey() + ": " + ex.getMessage(), ex );
    }
    
    map.put( (TicketAttribute<Object>)attribute, value );
  }

  /**
   * Get the values from the other attribute map and add them to this one.
   * @param attributes The other attribute map
   */
  public void putAll( MutableTicketAttributes attributes )
  {
    // Entries are copied by reference without validation, and values from the argument overwrite
    // existing ones for the same key.
    map.putAll( attributes.map );
  }

  /**
   * Sets the value for the specified field. If the value is invalid, it will be replaced with a default value.
   * 
   * @param <VALUE> the value type
   * @param attribute attribute
   * @param value value
   */
  public <VALUE> void putValidOrDefaultValue( TicketAttribute<VALUE> attribute, VALUE value )
  {
    // The value stored is the one returned by the attribute, which replaces an invalid input with
    // its default instead of throwing.
    value = attribute.getValidOrDefaultValue( value, null );
    map.put( (TicketAttribute<Object>)attribute, value );
  }
  
  /**
   * Get the value for the specified attribute.
   * @param <VALUE> type of value
   * @param attribute attribute
   * @return the value, or {@code null} if no value is set
   */
  public <VALUE> VALUE get( TicketAttribute<VALUE> attribute )
  {
    return (VALUE)map.get( attribute );
  }

  /**
   * Get the value for the specified attribute or the default value if no value is set.
   * @param <VALUE> type of value
   * @param attribute attribute
   * @return the value or default value if value was {@code null}
   */
  public <VALUE> VALUE getOrDefault( TicketAttribute<VALUE> attribute )
  {
    // The default applies only when the key is absent; a key stored with a null value returns
    // null.
    return (VALUE)map.getOrDefault( attribute, attribute.getDefaultValue() );
  }

  /**
   * Remove the value of the specified attribute.
   * @param attribute the attribute
   */
  public void remove( TicketAttribute<?> attribute )
  {
    map.remove( attribute );
  }

  /**
   * Check if the map contains the attribute.
   * 
   * @param attribute The attribute to check
   * @return true if the map contains the attribute key
   */
  public boolean containsAttribute( TicketAttribute<?> attribute )
  {
    return map.containsKey( attribute );
  }

  /**
   * Gets a copy of all included attributes of this instance
   * @return a new Set of the included attributes
   */
  public Set<TicketAttribute<Object>> getIncludedAttributes()
  {
    return new HashSet<>( map.keySet() );
  }
  
  /**
   * @return true if the data contains no fields
   */
  public boolean isEmpty()
  {
    return map.isEmpty();
  }

  /**
   * Creates a deep-copy of the map
   * @return The copy of this data
   */
  public MutableTicketAttributes copy()
  {
    MutableTicketAttributes copy = new MutableTicketAttributes();
    for( Map.Entry<TicketAttribute<Object>, Object> entry : map.entrySet() )
    {
      TicketAttribute<Object> key = entry.getKey();
      // Each value goes through the attribute's own copy rule, so how deep the copy is depends on
      // the attribute type; the keys themselves are shared.
      copy.map.put( key, key.copyValue( entry.getValue() ) );
    }
    return copy;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ( map == null ? 0 : map.hashCode() );
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null )
    {
      return false;
    }
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    MutableTicketAttributes other = (MutableTicketAttributes)obj;
    if( map == null )
    {
      if( other.map != null )
      {
        return false;
      }
    }
    else if( !map.equals( other.map ) )
    {
      return false;
    }
    return true;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("TicketAttributes:[");
    sb.append(map.toString()).append("]");
    return sb.toString();
  }

  @Override
  public long getSizeInMemory()
  {
    // we try to check the object size of this object, its fields and the data within the fields
    return 16L + MemorySize.getSizeOfMap( map );
  }

}
