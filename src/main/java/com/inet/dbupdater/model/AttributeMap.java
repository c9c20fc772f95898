package com.inet.dbupdater.model;

import java.util.HashMap;

/**
 * A map of string to T
 * 
 *
 * @param <T> key/value content
 *            <p>
 *            Contains an extra String transformation to lower case
 */

public class AttributeMap<T> extends HashMap<Object, T>
{

  /**
   * the serial version ID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Transforms a key into its lower case string representation
   * 
   * 
   */
  private Object transformKey( Object key )
  {
    // Keys are stored as their lower-case text, so "Name", "NAME" and any object whose toString
    // gives "name" share one entry. A null key stays null and uses the null key of HashMap.
    if( key != null )
    {
      key = key.toString().toLowerCase();
    }
    return key;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsKey( Object key )
  {
    return super.containsKey( transformKey( key ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public T get( Object key )
  {
    return super.get( transformKey( key ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public T put( Object key, T value )
  {
    return super.put( transformKey( key ), value );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public T remove( Object key )
  {
    return super.remove( transformKey( key ) );
  }

}
