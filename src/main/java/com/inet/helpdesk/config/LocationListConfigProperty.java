/*
 * Builds the configuration table of locations and the dialog that adds one. The rows come from
 * pending edits, which are cleaned and sorted, or from LocationManager. In the second case a
 * "hide" flag marks the default location and every location a user refers to, and the
 * delete-disabled condition set in the constructor reads that flag. convertToList turns rows back
 * into LocationVO objects that carry only the id. getRowAction builds the add dialog, whose
 * priority choices come from LocalizedKeyListFactory.getPriorities.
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
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A List built of {@link LocationVO} entries
 */
@JsonData
public class LocationListConfigProperty extends ItemListConfigProperty
{

  public LocationListConfigProperty( ConfigStructureSettings settings, Translator translator,
                                     ConnectionFactory connectionFactory )
  {

    // The table is keyed "Locations" and passes no label for the add button.
    super( 0, "Locations", "LOCATIONS", getObjectListValue( settings ), null,
        new ConfigRowAction[]{ getRowAction( settings, translator, connectionFactory ) } );
    // the default location and locations in use cannot be deleted
    setDeleteDisabledCondition(
        new ConfigCondition( ConfigCondition.Operation.Equals, new Object[]{ "hide", "true" } ) );
    setReloadAfterRowDeletion( true );
  }

  /**
   * transform a json value to a table objectlist
   *
   * @param settings the settings object
   * @return a object array
   */
  static Object getObjectListValue( ConfigStructureSettings settings )
  {
    // Pending edits from the client, as a raw list of string maps; null falls through to the
    // server data.
    List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Locations", List.class );
    if( changedValueRaw != null )
    {
      for( Map<String, String> element : changedValueRaw )
      {
        // "hide" is only used for display
        element.remove( "hide" );
        // set key to 0 if undefined
        // this happens in the edit dialog if no value is selected from a select list
        if( element.get( "SLA_PriID" ).isEmpty() )
          element.put( "SLA_PriID", "0" );
      }
      // sort list by GebBezeichnung
      changedValueRaw.sort( ( o1, o2 ) -> o1.get( "GebBezeichnung" ).compareToIgnoreCase( o2.get( "GebBezeichnung" ) ) );
      // The edited list itself is returned, now sorted by name ignoring case.
      return changedValueRaw;
    }

    // The id of the default location, taken from the user field's default value.
    Integer defaultValue = (Integer)HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
    List<LocationVO> list = LocationManager.getInstance().getAll( true );
    LocationList cList = new LocationList();
    cList.addAll( list );
    // sort list by GebBezeichnung
    cList.sort( ( o1, o2 ) -> o1.getDisplayValue().compareToIgnoreCase( o2.getDisplayValue() ) );

    List<String> nameList = cList.stream().map( p -> p.getDisplayValue() + "" ).collect( Collectors.toList() );
    new Json().toJson( nameList );
    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
    UserManager u = UserManager.getInstance();
    // The user search index decides whether a location is in use.
    IndexSearchEngine<GUID> s = u.getSearchEngine();
    for( LocationVO location : cList )
    {
      HashMap<String, String> entry = convertToHashmap( location );
      if( location.getId() == defaultValue )
      {
        entry.put( "hide", "true" );
      }
      else
      {
        // checks for users having this location
        SearchCommand c = new SearchCommand( "location", SearchCondition.SearchTermOperator.Equals, location.getId() );
        // Any user whose "location" equals this id marks the row as hidden, which disables its
        // delete.
        SearchResult<GUID> search = s.search( c );
        if( search.getEntries().size() > 0 )
          entry.put( "hide", "true" );
      }
      result.add( entry );
    }
    return result;
  }

  /**
   * Null address, comment and values become empty strings. The name and priority are joined with
   * "" so a null name shows as the text "null".
   */
  private static HashMap<String, String> convertToHashmap( LocationVO location )
  {
    HashMap<String, String> result = new HashMap<>();
    result.put( "id", location.getId() + "" );
    result.put( "GebBezeichnung", location.getDisplayValue() + "" ); // avoid null values
    result.put( "SLA_PriID", location.getSLA_PriID() + "" );
    String address = location.getAddress();
    if( address == null )
      address = "";
    result.put( "Adresse", address + "" );
    String comment = location.getComment();
    comment = ( comment == null ) ? "" : comment;
    result.put( "Kommentar", comment + "" );
    String werte = location.getValues();
    werte = ( werte == null ) ? "" : werte;
    result.put( "Werte", werte );
    result.put( "hide", "false" );
    return result;
  }

  /**
   * Convert some rows in a table to a map
   *
   * @param result the source table
   * @return a LocationList
   */
  public static LocationList convertToList( HashMap<String, String>[] result )
  {
    // Rows are converted in order, one LocationVO each.
    LocationList map = new LocationList();
    for( HashMap<String, String> location : result )
    {
      LocationVO info = convertToEntry( location );
      map.add( info );
    }
    return map;
  }

  private static LocationVO convertToEntry( HashMap<String, String> locationMap )
  {
    // Rows without an id get -1, the same value the dialog's hidden id field gives new rows.
    // Integer.valueOf throws NumberFormatException for non-numeric ids.
    String id = locationMap.get( "id" );
    if( id == null )
      id = "-1";
    int idNum = Integer.valueOf( id );
    // only the id is taken over, the other values are placeholders
    return new LocationVO( idNum, "", "", "", "", -1, false );
  }

  private static ConfigRowAction getRowAction( ConfigStructureSettings settings,
                                               Translator translator,
                                               ConnectionFactory connectionFactory )
  {

    List<String> allnames = null;
    // detect if a list was send to client and has been changed by user
    List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Locations", List.class );
    // Names are taken, in order of precedence, from pending edits, then the stored setting, then
    // LocationManager.
    if( changedValueRaw != null )
    {
      allnames = changedValueRaw.stream().map( map -> map.get( "GebBezeichnung" ) ).collect( Collectors.toList() );
    }
    else
    {
      String locationsOrigValue = settings.getValue( "Locations" );
      if( locationsOrigValue != null )
      {
        LocationList locations = new Json().fromJson( locationsOrigValue, LocationList.class );
        allnames = locations.stream().map( p -> p.getDisplayValue() + "" ).collect( Collectors.toList() );
      }
      else // getValue returned null, so get it directly from manager
      {
        allnames = LocationManager.getInstance().getAll( true ).stream()
                                  .map( s -> s.getDisplayValue() + "" )
                                  .collect( Collectors.toList() );
      }
    }
    // The name of the row being edited is taken out of the name list.
    String myName = settings.getValue( "GebBezeichnung" );
    if( myName != null )
      allnames.remove( myName );

    ConfigAction action = new ConfigAction( "location.new",
        translator.translate( "AddLocation" ) );

    ConfigCategory category = new ConfigCategory( 0, "location.new", translator.translate( "Location" ),
                                                  "ticket.values.locations" );

    ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<ConfigPropertyGroup>();
    propertyGroups.add( new ConfigPropertyGroup( 0, "location.new.group", "" ) );

    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
    List<ConfigProperty> propertyList = new ArrayList<>();
    properties.put( "location.new.group", propertyList );

    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
    ConfigRowAction rowAction = new ConfigRowAction( action, null, category, //
        propertyGroups, properties, conditions );

    // here the properties begin; order is relevant
    // name, comment, sla
    propertyList.add( propWith( "SimpleText", translator.translate( "GebBezeichnung" ), "GebBezeichnung", "" ) );
    propertyList.add( propWith( "SimpleText", translator.translate( "Kommentar" ), "Kommentar", "" ) );
    // The priority list is queried anew each time the dialog is built.
    List<LocalizedKey> priorityList = LocalizedKeyListFactory.getPriorities( connectionFactory );
    // A blank first option allows "no priority"; getObjectListValue turns that empty choice into
    // "0".
    priorityList.add( 0, new LocalizedKey( "", "" ) );
    // Select with id 123 and number type, starting with no selection.
    SelectConfigProperty priorities = new SelectConfigProperty( 123, "SLA_PriID", "FixNumber",
        translator.translate( "SLA_PriID" ), "", "", priorityList );
    propertyList.add( priorities );
    // address, values and hidden id
    propertyList.add( propWith( "MultiLineText", translator.translate( "Adresse" ), "Adresse", "" ) );
    propertyList.add( propWith( "MultiLineText", translator.translate( "Werte" ), "Werte", "" ) );
    // Hidden id -1 marks a row created in this dialog.
    propertyList.add( propWith( "Hidden", "id", "id", "-1" ) );
    return rowAction;
  }

  /**
   * Every field uses sort order 0 and has no placeholder.
   */
  private static ConfigProperty propWith( String type, //
                                          String label, //
                                          String keyName, //
                                          String value )
  {
    return new ConfigProperty( 0, keyName, type, label, value, null, null );
  }

}
