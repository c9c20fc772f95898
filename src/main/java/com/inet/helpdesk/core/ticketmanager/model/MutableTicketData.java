package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.cache.MemorySize;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.FieldValidationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An simple, mutable map of values, e.g. for Ticket Property Data. <br>
 * Only supports {@link TicketField} as keys.
 *
 */
@SuppressWarnings( "unchecked" )
public class MutableTicketData implements MemorySize
{

  private Map<TicketField<Object>, Object> map;

  public MutableTicketData()
  {
    map = new HashMap<>();
  }

  /**
   * Put a value into the map. If the value is invalid, a {@link FieldValidationException} will be thrown.
   * @param <VALUE> type of value
   * @param field field
   * @param value value to validate and set
   */
  public <VALUE> void put( TicketField<VALUE> field, VALUE value )
  {
    // Validation runs before storing, so a rejected value leaves any earlier entry for this field
    // unchanged.
    try
    {
      field.validate( value );
    }
    catch( FieldValidationException ex )
    {
      // The field's display name in the current thread's client locale is put in front of the
      // message; the original exception is kept as the cause.
      throw new FieldValidationException( field.getFieldDisplayName( ClientLocale.getThreadLocale() ) + ": " + ex.getMessage(), ex );
    }
    
    map.put( (TicketField<Object>)field, value );
  }

  /**
   * Sets the value for the specified field. If the value is invalid, it will be replaced with a default value.
   * 
   * @param <VALUE> the value type
   * @param field field
   * @param value value
   */
  public <VALUE> void putValidOrDefaultValue( TicketField<VALUE> field, VALUE value )
  {
    // The value stored is the one returned by the field, which replaces an invalid input with its
    // default instead of throwing.
    value = field.getValidOrDefaultValue( value, null );
    map.put( (TicketField<Object>)field, value );
  }
  
  /**
   * Get the value for the specified field.
   * @param <VALUE> type of value
   * @param field field
   * @return the value, or {@code null} if no value is set
   */
  public <VALUE> VALUE get( TicketField<VALUE> field )
  {
    return (VALUE)map.get( field );
  }

  /**
   * Get the value for the specified field or the default value if no value is set.
   * @param <VALUE> type of value
   * @param field field
   * @return the value or default value if value was {@code null}
   */
  public <VALUE> VALUE getOrDefault( TicketField<VALUE> field )
  {
    // The default applies only when the key is absent; a key stored with a null value returns
    // null.
    return (VALUE)map.getOrDefault( field, field.getDefaultValue() );
  }

  /**
   * Remove the value of the specified field.
   * @param field the field
   */
  public void remove( TicketField<?> field )
  {
    map.remove( field );
  }

  /**
   * Check if the data contains the field.
   * 
   * @param field The field to check
   * @return true if the data contains the field key
   */
  public boolean containsKey( TicketField<?> field )
  {
    return map.containsKey( field );
  }
  
  /**
   * Check if the data contains the field and is not {@code null}
   * 
   * @param field The field to check
   * @return true if the data contains the field and is not {@code null}
   */
  public boolean hasValue( TicketField<?> field )
  {
    // Unlike containsKey, this returns false when the key is present with a null value.
    return map.get(field) != null;
  }

  /**
   * Gets a copy of all included fields of this instance
   * @return a new Set of the included fields
   */
  public Set<TicketField<Object>> getIncludedFields()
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
  public MutableTicketData copy()
  {
    MutableTicketData copy = new MutableTicketData();
    for( Map.Entry<TicketField<Object>, Object> entry : map.entrySet() )
    {
      TicketField<Object> key = entry.getKey();
      // Each value goes through the field's own copy rule, so how deep the copy is depends on the
      // field type; the keys themselves are shared.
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
    MutableTicketData other = (MutableTicketData)obj;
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
    sb.append("TicketData:[");
    sb.append(map.toString()).append("]");
    return sb.toString();
  }

  /**
   * Get the values from the other ticketData and add them to this one.
   * @param ticketData The other ticketData
   */
  public void putAll( MutableTicketData ticketData )
  {
    // Entries are copied by reference without validation, and values from the argument overwrite
    // existing ones for the same key.
    map.putAll( ticketData.map );
  }

  @Override
  public long getSizeInMemory()
  {
    // we try to check the object size of this object, its fields and the data within the fields
    return 16L + MemorySize.getSizeOfMap( map );
  }

}
