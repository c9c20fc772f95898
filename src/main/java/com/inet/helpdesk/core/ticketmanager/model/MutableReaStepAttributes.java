package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An simple, mutable map of attributes, e.g. for REA Data. <br>
 * Only supports {@link ReaStepAttribute} as key value.
 *
 */
@SuppressWarnings( "unchecked" )
public class MutableReaStepAttributes
{

  /**
   * Keys are widened to Object so one map can hold attributes of different value types; each typed
   * put keeps a key paired with a value of its own type.
   */
  private Map<ReaStepAttribute<Object>, Object> map;

  public MutableReaStepAttributes()
  {
    map = new HashMap<>();
  }

  /**
   * Put a value into the map. If the value is invalid, an Exception will be thrown.
   * @param <VALUE> type of value
   * @param field field
   * @param value value to validate and set
   */
  public <VALUE> void put( ReaStepAttribute<VALUE> field, VALUE value )
  {
    // Validation runs before storing, so a rejected value leaves any earlier entry for this field
    // unchanged.
    field.validate( value );
    map.put( (ReaStepAttribute<Object>)field, value );
  }

  /**
   * Sets the value for the specified field. If the value is invalid, it will be replaced with a default value.
   * 
   * @param <VALUE> the value type
   * @param field field
   * @param value value
   */
  public <VALUE> void putValidOrDefaultValue( ReaStepAttribute<VALUE> field, VALUE value )
  {
    // The value stored is the one returned by the field, which replaces an invalid input with its
    // default instead of throwing.
    value = field.getValidOrDefaultValue( value, null );
    map.put( (ReaStepAttribute<Object>)field, value );
  }
  
  /**
   * Get the value for the specified field.
   * @param <VALUE> type of value
   * @param field field
   * @return the value, or {@code null} if no value is set
   */
  public <VALUE> VALUE get( ReaStepAttribute<VALUE> field )
  {
    return (VALUE)map.get( field );
  }

  /**
   * Get the value for the specified field or the default value if no value is set.
   * @param <VALUE> type of value
   * @param field field
   * @return the value or default value if value was {@code null}
   */
  public <VALUE> VALUE getOrDefault( ReaStepAttribute<VALUE> field )
  {
    // The default applies only when the key is absent; a key stored with a null value returns
    // null.
    return (VALUE)map.getOrDefault( field, field.getDefaultValue() );
  }

  /**
   * Remove the value of the specified field.
   * @param field the field
   */
  public void remove( ReaStepAttribute<?> field )
  {
    map.remove( field );
  }

  /**
   * Check if the data contains the field.
   * 
   * @param field The field to check
   * @return true if the data contains the field key
   */
  public boolean containsAttribute( ReaStepAttribute<?> field )
  {
    return map.containsKey( field );
  }

  /**
   * Gets a copy of all included fields
   * @return a new Set of the included fields
   */
  public Set<ReaStepAttribute<Object>> getIncludedAttributes()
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
  public MutableReaStepAttributes copy()
  {
    MutableReaStepAttributes copy = new MutableReaStepAttributes();
    for( Map.Entry<ReaStepAttribute<Object>, Object> entry : map.entrySet() )
    {
      ReaStepAttribute<Object> key = entry.getKey();
      // Each value goes through the key's own copy rule, so how deep the copy is depends on the
      // attribute type; the keys themselves are shared.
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
    MutableReaStepAttributes other = (MutableReaStepAttributes)obj;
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

}
