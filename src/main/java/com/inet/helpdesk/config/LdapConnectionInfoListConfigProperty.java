/*
 * Builds the configuration table of LDAP connections and the dialog used to add a row to it. The
 * constructor passes the rows from getObjectListValue and one row action from getRowAction to
 * ItemListConfigProperty. Each row is a string map. Pending edits are read from the settings'
 * changed value, and each row is probed against its directory to set a "status" of Valid or
 * Invalid; without edits, the stored JSON map is converted row by row. convertToEntry and
 * convertToMap go the other way, from rows to LdapConnectionInfo objects, and the single port
 * lives in "portldap" or "portldaps" depending on the "ssl" flag.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.naming.NamingException;

import srv.automatic.LdapUtilities;

/**
 * A List built from {@link LdapConnectionInfo}'s
 */
@JsonData
public class LdapConnectionInfoListConfigProperty extends ItemListConfigProperty
{

  @SuppressWarnings("unchecked")
  /**
   * @param settings the settings object
   * @param translator the translator for the labels
   */
  public LdapConnectionInfoListConfigProperty( ConfigStructureSettings settings, Translator translator )
  {
    // getObjectListValue runs before the superclass constructor, so every construction with
    // pending edits opens a directory connection for each edited row.
    super( 0, HDConfigKeys.LDAP_CONNECTION_INFOS.getKey(), "LDAP_CONNECTION_INFOS", getObjectListValue( settings ),
           translator.translate( "ldapconfigs.add.new" ),
           new ConfigRowAction[]{ getRowAction( settings, translator ) } );
  }

  /**
   * transform a json value to a table objectlist
   *
   * @param settings the settings object
   * @return a object array
   */
  static Object getObjectListValue( ConfigStructureSettings settings )
  {
    // Read as a raw HashMap array; a null result falls through to the stored JSON value below.
    @SuppressWarnings("unchecked")
    HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.LDAP_CONNECTION_INFOS,
                                                                       HashMap[].class );
    if( changedValue != null )
    {
      // check connections / set status
      for( HashMap<String, String> account : changedValue )
      {
        // Copies the port from the protocol-specific field into "port" before conversion.
        setPortForDatabase( account );
        // convertToEntry also rewrites this row: it splits DOMAIN\USER, blanks both port fields
        // and restores only the one matching the protocol.
        LdapConnectionInfo info = convertToEntry( account );
        try
        {
          // Reading the attributes of the empty name serves as the connectivity probe; any
          // NamingException marks the row Invalid instead of failing the whole list.
          LdapUtilities.getDirContext( info ).getAttributes( "" );
          account.put( "status", DatabaseConfigInfo.Status.Valid.name() );
        }
        catch( NamingException exc )
        {
          HDLogger.error( exc );
          account.put( "status", DatabaseConfigInfo.Status.Invalid.name() );
        }
      }
      // The same array, now mutated with status, port and domain values, is handed to the table.
      return changedValue;
    }

    String valueStr = settings.getValue( HDConfigKeys.LDAP_CONNECTION_INFOS );
    LdapConnectionInfoMap ldapConnList = new Json().fromJson( valueStr, LdapConnectionInfoMap.class );
    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
    // convert the ldapConnList to an entrylist
    List<LdapConnectionInfo> list = ldapConnList.entrySet()
                                                .stream()
                                                .map( e -> e.getValue() )
                                                .collect( Collectors.toList() );
    // Row order follows the HashMap iteration of the stored map, which is not defined.
    for( LdapConnectionInfo info : list )
    {
      HashMap<String, String> entry = convertToHashmap( info );
      result.add( entry );
    }
    return result;
  }

  /**
   * LdapConnectionInfo is copied in as a map, then both port fields are blanked and only the
   * active one is filled: ssl true with port 636 gives portldaps "636" and portldap "". A port of
   * 0 or less leaves both empty. The stored password is replaced by its decoded form, and
   * isNewlyCreated "false" keeps the name field disabled in the edit dialog.
   */
  private static HashMap<String, String> convertToHashmap( LdapConnectionInfo info )
  {
    HashMap<String, String> result = new HashMap<>();
    result.putAll( info );
    result.put( "portldap", "" );
    result.put( "portldaps", "" );
    if( info.getPort() > 0 )
    {
      result.put( portFieldForDatabase( info.isSsl() ), info.getPort() + "" );
    }
    result.put( "password", info.getDecodedPassword() );
    result.put( "isNewlyCreated", "false" );
    return result;
  }

  /**
   * @param result convert some rows in a table to a map
   * @return a map
   */
  public static LdapConnectionInfoMap convertToMap( HashMap<String, String>[] result )
  {
    // Keys are fresh random UUIDs on every call, so they do not survive a round trip;
    // LdapConnectionInfoMap.get looks entries up by name instead.
    LdapConnectionInfoMap map = new LdapConnectionInfoMap();
    for( HashMap<String, String> ldapEntry : result )
    {
      LdapConnectionInfo info = convertToEntry( ldapEntry );
      map.put( UUID.randomUUID().toString(), info );
    }
    return map;
  }

  private static LdapConnectionInfo convertToEntry( HashMap<String, String> ldapEntry )
  {
    LdapConnectionInfo info = new LdapConnectionInfo( ldapEntry.get( "name" ) );
    info.setUser( ldapEntry.get( "user" ) );
    info.setHost( ldapEntry.get( "host" ) );
    boolean ssl = isSsl( ldapEntry );
    info.setSsl( ssl );
    info.setDomaene( ldapEntry.get( "domaene" ) );
    // If Domaene is empty, then the domain can be taken from the user
    // e.g DOMAIN\USER
    if( ( info.getDomaene() == null || info.getDomaene().isEmpty() ) && ( info.getUser() != null )
        && info.getUser().contains( "\\" ) )
    {
      // Only runs when no domain was given: "CORP\jdoe" becomes domain "CORP" and user "jdoe",
      // split at the first backslash. Both values are written back into the row so the table shows
      // them separated.
      String domaene = info.getUser().substring( 0, info.getUser().indexOf( '\\' ) );
      String user = info.getUser().substring( info.getUser().indexOf( '\\' ) + 1 );
      info.setDomaene( domaene );
      info.setUser( user );
      ldapEntry.put( "user", user );
      ldapEntry.put( "domaene", domaene );
    }
    String password = ldapEntry.get( "password" );
    info.setDecodedPassword( password );
    // The port is read from the field for the chosen protocol before both fields are blanked. Only
    // that field is restored, and only for a positive number: ssl false with portldap "389" sets
    // port 389, portldap "389" and portldaps "". The literal text "null", blanks, zero and
    // non-numbers leave the port unset.
    String p = ldapEntry.get( portFieldForDatabase( ssl ) );
    ldapEntry.put( "portldap", "" );
    ldapEntry.put( "portldaps", "" );
    if( p != null && !p.equals( "null" ) && !p.trim().isEmpty() )
    {
      try
      {
        int portInt = Integer.valueOf( p );
        if( portInt > 0 )
        {
          ldapEntry.put( "port", "" + p );
          ldapEntry.put( portFieldForDatabase( ssl ), "" + p );
          info.setPort( portInt );
        }
      }
      catch( NumberFormatException e )
      {
        // ignore an invalid port number
      }
    }
    info.setSearchContext( ldapEntry.getOrDefault( "searchContext", "" ) );
    if( ldapEntry.containsKey( "status" ) )
    {
      // valueOf needs the exact constant name, as written by getObjectListValue; any other text
      // throws IllegalArgumentException.
      info.setStatus( DatabaseConfigInfo.Status.valueOf( ldapEntry.get( "status" ) ) );
    }
    return info;
  }

  /**
   * Does nothing when the row has no "ssl" key. Otherwise it copies the active port field into
   * "port", unless that field is the text "null".
   */
  static void setPortForDatabase( HashMap<String, String> account )
  {
    if( account.get( "ssl" ) != null )
    {
      String portField = portFieldForDatabase( isSsl( account ) );
      if( portField != null && account.get( portField ) != null )
      {
        String portString = account.get( portField );
        if( !"null".equals( portString.trim() ) )
        {
          account.put( "port", portString );
        }
      }
    }
  }

  private static boolean isSsl( HashMap<String, String> account )
  {
    // A missing key counts as plain LDAP; only "true", ignoring case, selects LDAPS.
    return Boolean.valueOf( account.getOrDefault( "ssl", "false" ) );
  }

  /**
   * Builds the "add connection" dialog: one category, one property group and conditions tied to
   * the row's own field values.
   */
  private static ConfigRowAction getRowAction( ConfigStructureSettings settings, Translator translator )
  {
    ConfigAction action = new ConfigAction( "ldapconfig.new",
                                            translator.translate( "AddLdapConnection" ) );

    ConfigCategory category = new ConfigCategory( 0, "ldapconfig.new", translator.translate( "LDAPverbindung" ),
                                                  "new-ldapconfig" );

    ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<ConfigPropertyGroup>();
    propertyGroups.add( new ConfigPropertyGroup( 0, "ldapconfig.new.group", "" ) );

    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
    List<ConfigProperty> propertyList = new ArrayList<>();
    properties.put( "ldapconfig.new.group", propertyList );

    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();

    ConditionGenerator g = new ConditionGenerator();
    // The name field is enabled only on rows whose isNewlyCreated is "true". Rows loaded by
    // convertToHashmap carry "false", so an existing connection keeps its name, which is what
    // LdapConnectionInfoMap.get matches on.
    conditions.add( g.enableActionFor( g.createCondition().property( "isNewlyCreated" ).equals().value( "true" ),
                                       "name" ) );

    ConfigCondition isLdap = g.createCondition().property( "ssl" ).equals().value( "false" );
    ConfigCondition isLdaps = g.createCondition().property( "ssl" ).equals().value( "true" );

    // the port and ssl
    conditions.add( g.visibleActionFor( isLdap, "portldap" ) );
    // Exactly one of the two port fields is visible, chosen by the ssl select value.
    conditions.add( g.visibleActionFor( isLdaps, "portldaps" ) );

    // The properties map holds propertyList by reference, so the fields added below still become
    // part of this action.
    ConfigRowAction rowAction = new ConfigRowAction( action, null, category, //
                                                     propertyGroups, properties, conditions );


    propertyList.add( propWith( "SimpleText", translator.translate( "DBName" ), "name", "" ) );

    // Select with the options "false" for LDAP and "true" for LDAPS (SSL). String.valueOf turns a
    // missing setting into the text "null".
    propertyList.add( new SelectConfigProperty( 123, "ssl", "SimpleText", translator.translate( "ldapType" ),
                                                String.valueOf( settings.getValue( "ssl" ) ), null, new ArrayList<LocalizedKey>()
                                                {{
                                                  add( new LocalizedKey( "false", "LDAP" ) );
                                                  add( new LocalizedKey( "true", "LDAPS (SSL)" ) );
                                                }} ) );

    propertyList.add( propWith( "SimpleText", translator.translate( "LdapHost" ), "host", "" ) );

    // The well-known default ports are shown as placeholders, not as values.
    propertyList.add( propWith( "FixNumber", translator.translate( "Port" ), "portldap", settings.getValue( "portldap" ),
                                DEFAULT_LDAP ) );
    propertyList.add( propWith( "FixNumber", translator.translate( "Port" ), "portldaps",
                                settings.getValue( "portldaps" ), DEFAULT_LDAPS ) );

    propertyList.add( propWith( "SimpleText", translator.translate( "Benutzername" ), "user", "" ) );

    propertyList.add( propWith( "Password", translator.translate( "Passwort" ), "password", "" ) );

    propertyList.add( propWith( "SimpleText", translator.translate( "Domaene" ), "domaene", "" ) );

    propertyList.add( propWith( "SimpleText", translator.translate( "ldap.searchContext" ), "searchContext", "",
                                translator.translate( "ldap.searchContext.example" ) ) );

    // hidden flag that enables the name field for new entries
    propertyList.add( propWith( "Hidden", "isNewlyCreated", "isNewlyCreated", "true" ) );

    return rowAction;
  }

  /**
   * Sort order 0 and no placeholder; the overload below differs only by its placeholder.
   */
  private static ConfigProperty propWith( String type, String label, String keyName, String value )
  {
    return new ConfigProperty( 0, keyName, type, label, value, null, null );
  }

  private static ConfigProperty propWith( String type, //
                                          String label, //
                                          String keyName, //
                                          String value, //
                                          String placeholder )
  {
    return new ConfigProperty( 0, keyName, type, label, value, null, placeholder );
  }

  /**
   * Maps the protocol to the row field holding its port; used for both reading and writing rows.
   */
  private static String portFieldForDatabase( boolean ssl )
  {
    if( ssl )
    {
      return "portldaps";
    }
    return "portldap";
  }

  /**
   * Standard LDAP port, used as the placeholder of the plain port field.
   */
  private static String DEFAULT_LDAP = "389";

  /**
   * Standard LDAPS port, used as the placeholder of the SSL port field.
   */
  private static String DEFAULT_LDAPS = "636";

}
