package com.inet.helpdesk.config;

import com.inet.lib.json.Json;

import java.util.ArrayList;

/**
 * Base class of lists of config entries. This list is serialized as text in app config.
 *
 * @param <E> the type of list elements.
 */
public abstract class ConfigList<E> extends ArrayList<E>
{
  /**
   * Convenient method in order to interpret a JSONArray from the config as a ConfigList object automatically.
   *
   * @param <T> the type of the list.
   * @param str a string representing a json array.
   * @param type the type.
   * @return a object of this type (here: ConfigList).
   */
  public static <T> T valueOf( String str, Class<T> type )
  {
    // Only a string starting with "[" is accepted. Null, empty, or other JSON throws
    // IllegalArgumentException.
    if (str != null && str.startsWith( "[" ))
    {
      return new Json().fromJson( str, type );
    }
    throw new IllegalArgumentException( "invalid value: " + str );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    // Serializing to JSON is the reverse of valueOf, so the output can be parsed back.
    new Json().toJson( this, builder );
    return builder.toString();
  }
}
