/*
 * Builds the classification table for the configuration UI and turns edited rows back into
 * classification objects. getObjectListValue supplies the rows, taking the client's edited rows
 * when the settings hold them and otherwise loading every classification and converting each to a
 * string map. Both paths sort rows by KlassenName, ignoring case. The constructor links row
 * deletion to the "hide" flag that the loading path sets for id 0, and getRowAction defines the
 * form for a new row. convertToList and convertToEntry map submitted rows back to ClassificationVO
 * objects, with -1 standing for an id not yet assigned.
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
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Property that lists all available classifications
 */
@JsonData
public class ClassificationListConfigProperty extends ItemListConfigProperty
{

  /**
   * @param settings the settings
   * @param translator the translator
   */
  public ClassificationListConfigProperty( ConfigStructureSettings settings, Translator translator )
  {
    // getObjectListValue and getRowAction both run before the superclass constructor and read the
    // same settings, so the rows and the add form come from one snapshot of changed values.
    super( 0, "Classifications", "CLASSIFICATIONS", getObjectListValue( settings ), null,
           new ConfigRowAction[]{ getRowAction( settings, translator ) } );
    // The delete action is disabled for any row whose "hide" value is "true". Only the id 0 row
    // gets that from the loading path; rows sent back by the client keep whatever "hide" value
    // they carry.
    setDeleteDisabledCondition( new ConfigCondition( ConfigCondition.Operation.Equals, new Object[]{ "hide", "true" } ) );
    setReloadAfterRowDeletion( true );
  }

  /**
   * @param settings the settings
   * @return the value list
   */
  static Object getObjectListValue( ConfigStructureSettings settings )
  {
    // A non-null changed value means the client has already edited the table, so those rows are
    // used instead of the stored classifications.
    List<Map<String, String>> cls = settings.getChangedValue( "Classifications", List.class );
    if( cls != null )// create the classification list based on incoming data from the client
    {
      // Sorts the list held by the settings in place rather than a copy. Every row must carry a
      // KlassenName, because compareToIgnoreCase is called on it.
      cls.sort( ( c1, c2 ) -> c1.get( "KlassenName" ).compareToIgnoreCase( c2.get( "KlassenName" ) ) );
      return cls;
    }
    else
    {
      List<ClassificationVO> list = ClassificationManager.getInstance().getAll( true );
      ClassificationList cList = new ClassificationList();
      cList.addAll( list );
      ArrayList<HashMap<String, String>> result = new ArrayList<>();
      for( ClassificationVO classification : cList )
      {
        HashMap<String, String> entry = convertToHashmap( classification );
        // Marks the id 0 classification so the delete-disabled condition set in the constructor
        // applies to its row.
        if( classification.getId() == 0 )
        {
          entry.put( "hide", "true" );
        }
        result.add( entry );
      }
      // Case is ignored, so names "beta", "Alpha" and "Gamma" come out as "Alpha", "beta",
      // "Gamma".
      result.sort( ( o1, o2 ) -> o1.get( "KlassenName" ).compareToIgnoreCase( o2.get( "KlassenName" ) ) );
      return result;
    }
  }

  /**
   * @param classification the classification
   * @return a map for the classification
   */
  private static HashMap<String, String> convertToHashmap( ClassificationVO classification )
  {
    HashMap<String, String> result = new HashMap<>();
    result.put( "KlassenName", classification.getDisplayValue() );
    result.put( "KlaImage", classification.getImageName() );
    result.put( "KlasseInfo", classification.getInfo() );
    result.put( "id", "" + classification.getId() );
    // Every loaded row starts with "hide" set to "false"; getObjectListValue switches it to "true"
    // only for id 0.
    result.put( "hide", "false" );
    // Called after KlaImage is put into the map, so the icon helper sees the image name.
    TicketValueIconConfigProperty.prepareConfigValueMapForIcons( result );
    return result;
  }

  /**
   * @param result the result
   * @return the classification list
   */
  public static ClassificationList convertToList( HashMap<String, String>[] result )
  {
    ClassificationList map = new ClassificationList();
    for( HashMap<String, String> classification : result )
    {
      ClassificationVO info = convertToEntry( classification );
      map.add( info );
    }
    return map;
  }

  /**
   * @param classificationMap the classification map
   * @return a classification
   */
  private static ClassificationVO convertToEntry( HashMap<String, String> classificationMap )
  {
    // A row without an id is treated as new and gets -1, the same value the hidden id field in the
    // add form defaults to. An id that is not numeric makes parseInt throw a
    // NumberFormatException.
    String id = classificationMap.get( "id" );
    if( id == null )
    {
      id = "-1";
    }
    int idNum = Integer.parseInt( id );

    return new ClassificationVO( idNum, classificationMap.get( "KlassenName" ), classificationMap.get( "KlasseInfo" ), classificationMap.get( "KlaImage" ) );
  }

  /**
   * @param settings the settings
   * @param translator the translator
   * @return the row action
   */
  private static ConfigRowAction getRowAction( ConfigStructureSettings settings, Translator translator )
  {
    List<String> allnames = null;
    // get name of other classifications
    List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Classifications", List.class );
    if( changedValueRaw != null )
    {
      allnames = changedValueRaw.stream().map( map -> map.get( "KlassenName" ) ).collect( Collectors.toList() );
    }
    else
    {
      // no changes
      String classificationsOrigValue = settings.getValue( "Classifications" );
      if( classificationsOrigValue != null )
      {
        ClassificationList priorities = new Json().fromJson( classificationsOrigValue, ClassificationList.class );
        allnames = priorities.stream().map( p -> p.getDisplayValue() + "" ).collect( Collectors.toList() );
      }
      else
      {
        allnames = ClassificationManager.getInstance().getAll( true ).stream().map( s -> s.getDisplayValue() + "" ).collect( Collectors.toList() );
      }
    }

    // remove own name
    String myName = settings.getValue( "KlassenName" );
    if( myName != null )
    {
      allnames.remove( myName );
    }

    // row action for adding classifications
    ConfigAction action = new ConfigAction( "classification.new", translator.translate( "AddClassification" ) );

    ConfigCategory category = new ConfigCategory( 0, "classification.new", translator.translate( "Classification" ), "ticket.values.classifications" );

    ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
    propertyGroups.add( new ConfigPropertyGroup( 0, "classification.new.group", "" ) );

    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
    List<ConfigProperty> propertyList = new ArrayList<>();
    properties.put( "classification.new.group", propertyList );

    // The list is left empty, so no field of the new-row form is enabled or shown conditionally.
    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();

    ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );
    propertyList.add( propWith( "SimpleText", translator.translate( "KlassenName" ), "KlassenName", "" ) );
    propertyList.add( propWith( "MultiLineText", translator.translate( "KlasseInfo" ), "KlasseInfo", "" ) );
    propertyList.add( new TicketValueIconConfigProperty( 0, translator.translate( "KlaImage" ), 3 ) );
    // The hidden id field gives a newly added row the id -1, which convertToEntry reads back as
    // the id of an unsaved classification.
    propertyList.add( propWith( "Hidden", "id", "id", "-1" ) );

    return rowAction;
  }

  /**
   * @param type the type
   * @param label the label
   * @param keyName the key-name
   * @param value the value
   * @return a config property
   */
  private static ConfigProperty propWith( String type, String label, String keyName, String value )
  {
    return new ConfigProperty( 0, keyName, type, label, value, null, null );
  }

}
