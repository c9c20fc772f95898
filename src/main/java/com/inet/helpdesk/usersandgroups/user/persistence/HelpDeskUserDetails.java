package com.inet.helpdesk.usersandgroups.user.persistence;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains the details of a specific user
 * 
 *
 */
@JsonData
public class HelpDeskUserDetails
{

  private static final String PROPERTY_TYPE = "accountType";

  private static final String PROPERTY_LASTACCESS = "lastAccess";

  private static final String PROPERTY_LOGINSETTINGS = "loginSettings";

  private static final String PROPERTY_PERMISSIONS = "permissions";

  /**
   * Everything except the fields is kept as strings, and the structured values are stored as JSON
   * text, so every getter has to parse what it reads.
   */
  private HashMap<String, String> properties;

  private HashMap<String, String> fields;

  private HelpDeskUserDetails()
  {
    // for json
  }

  /**
   * @param type the type of account the entry has
   * @param lastAccess a timestamp when the entry has been last accessed
   * @param fields map with the saved fields
   * @param loginSettings the login settings of the user
   * @param permissions the permissions of the user
   */
  public HelpDeskUserDetails( UserAccountType type,
                              long lastAccess,
                              HashMap<String, String> fields,
                              List<LoginSettings> loginSettings,
                              Set<String> permissions )
  {
    // The type must not be null, because type.name() is called on it here.
    this.properties = new HashMap<>();
    properties.put( PROPERTY_TYPE, type.name() );
    properties.put( PROPERTY_LASTACCESS, String.valueOf( lastAccess ) );
    properties.put( PROPERTY_LOGINSETTINGS, new Json().toJson( loginSettings ) );
    properties.put( PROPERTY_PERMISSIONS, new Json().toJson( permissions ) );
    this.fields = fields;
  }

  /**
   * Creates an empty entry for the case that the details of a user could not be read. The replacement has no
   * properties and no fields.
   * 
   * @return replacement user details
   */
  public static HelpDeskUserDetails createReplacementForCorruptedData()
  {
    return new HelpDeskUserDetails();
  }
  
  /**
   * @return account type of the user
   */
  public UserAccountType getAccountType()
  {
    // A missing entry makes valueOf throw NullPointerException and an unknown name makes it throw
    // IllegalArgumentException; both fall back to Standard.
    try
    {
      String value = getProperty( PROPERTY_TYPE );
      return UserAccountType.valueOf( value );
    }
    catch ( NullPointerException | IllegalArgumentException ex )
    {
      return UserAccountType.Standard;
    }
  }

  /**
   * @return timestamp of the last access
   */
  public long getLastAccess()
  {
    // Only NumberFormatException is caught, which Long.parseLong also throws for a null string, so
    // a missing timestamp reads as 0.
    try
    {
      String value = getProperty( PROPERTY_LASTACCESS );
      return Long.parseLong( value );
    }
    catch ( NumberFormatException ex )
    {
      return 0;
    }
  }

  /**
   * @return map with saved fields of the file system
   */
  public HashMap<String, String> getFields()
  {
    // Data read from JSON may have no fields map; an empty one is returned instead, but writes to
    // it are not kept.
    return fields == null ? new HashMap<>() : fields;
  }

  /**
   * @return the login settings
   */
  public List<LoginSettings> getLoginSettings()
  {
    // A malformed JSON value gives an empty list; what fromJson returns for a missing entry
    // depends on Json.
    try
    {
      String value = getProperty( PROPERTY_LOGINSETTINGS );
      return new Json().fromJson( value, new JsonParameterizedType( List.class, new Type[]
      {
          LoginSettings.class
      } ) );
    }
    catch ( JsonException ex )
    {
      return new ArrayList<>();
    }
  }


  /**
   * @return the permissions of the user
   */
  public Set<String> getPermissions()
  {
    try
    {
      String value = getProperty( PROPERTY_PERMISSIONS );
      return new Json().fromJson( value, new JsonParameterizedType( Set.class, new Type[]
      {
          String.class
      } ) );
    }
    catch ( JsonException ex )
    {
      return new HashSet<>();
    }
  }

  /**
   * In the replacement created for corrupted data the map is null, so every property reads as null
   * and each getter falls back to its default.
   */
  private String getProperty( String key )
  {
    return properties == null ? null : properties.get( key );
  }
}
