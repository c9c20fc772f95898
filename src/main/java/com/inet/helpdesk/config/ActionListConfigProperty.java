/*
 * Builds the configuration list property for ticket actions: getObjectListValue supplies the rows,
 * either the edited rows from the current settings or the stored actions, and getRowAction
 * supplies the form used to add or edit one row. Rows travel as string maps whose keys ("id",
 * "AktBezeichnung", "Status", "PauschAdd" and so on) match the property keys of that form and are
 * turned back into ActionVO objects by convertToList. The private condition builders compare a
 * row's "id" and "intern" values against the fixed id arrays to decide which form fields are
 * enabled or visible, and rows marked "hide" cannot be deleted.
 */
package com.inet.helpdesk.config;

import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.LocalizedKeyWithIcon;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.shared.util.TranslationAdapter;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A list property for actions
 */
public class ActionListConfigProperty extends ItemListConfigProperty {

  /**
   * Passed to TranslationAdapter.getTranslationKeyForOldSetID to find the labels for flat-rate
   * options "1", "2" and "3" of the PauschSelekt select.
   */
  private static final int PAUSCHALE_1_LABEL_KEY = 22;
  private static final int PAUSCHALE_2_LABEL_KEY = 23;
  private static final int PAUSCHALE_3_LABEL_KEY = 24;

  /**
   * Ids whose Status field stays editable even though they fail the custom-action condition;
   * getIsChangeableStatusCondition sends them to the form as a JSON array.
   */
  private static final String[] changeableStatusActionIDs = new String[]{
                "-16",
                "-9",
                "-23",
                "-24",
                "-12",
                "9",
                "-25"
  };


  /**
   * Ids that never count as custom actions in getIsCustomActionCondition; getObjectListValue also
   * marks them "hide" so they cannot be deleted, except id 9.
   */
  private static final String[] notChangeableStatusActionIDs = new String[]{
                "1",
                "-3",
                "9",
                "10",
                "2",
                "5",
                "-1",
                "-13",
                "8",
                "-2",
                "-12",
                "-7",
                "-8",
                "7",
                "-25"
  };

  /**
   * Creates a new Instance.
   *
   * @param settings the ConfigStructureSettings
   * @param t The Translator
   */
  public ActionListConfigProperty( ConfigStructureSettings settings, Translator t ) {
    // The row data is read from the settings before the property exists, and the settings locale's
    // language picks the flat-rate labels in the row form.
    super( 0, "Actions", "ACTIONS", getObjectListValue( settings ), null, getRowAction( t, settings.getLocale().getLanguage() ) );
    // Rows that getObjectListValue marked with hide="true" get a disabled delete button.
    setDeleteDisabledCondition( new ConfigCondition( ConfigCondition.Operation.Equals, "hide", "true" ) );
  }

  /**
   * Gets the object list value for the given property.
   *
   * @param settings the ConfigStructureSettings
   * @return the list of all action
   */
  static Object getObjectListValue( ConfigStructureSettings settings ) {
    // A non-null value means the list was edited but not yet saved, so those rows are normalized
    // and returned instead of reading the stored actions.
    ArrayList<HashMap<String, String>> changedValueRaw = settings.getChangedValue( "Actions", ArrayList.class );
    if( changedValueRaw != null ) {
      // Highest id among the edited rows; rows with an empty id count as 0, and an empty list
      // gives 1.
      int maxId = changedValueRaw.stream().map( m -> m.get( "id" ).isEmpty() ? 0 : Integer.valueOf( m.get( "id" ) ) ).max( Comparator.naturalOrder() ).orElse( 1 );
      // Stored actions are included so a new id cannot collide with an existing action that is
      // missing from the edited rows.
      int dbMax = ActionManager.getInstance().getAll( false ).stream().max( Comparator.comparingInt( FieldVO::getId ) ).map(FieldVO::getId ).orElse( 1 );
      maxId = Math.max( maxId, dbMax );
      for( Map<String, String> element : changedValueRaw ) {
        // The hide marker is only a UI flag and is not part of the action data.
        element.remove( "hide" );
        // Every new entry receives the next free id; with two new rows in one save they get,
        // for example, 43 and 44 when the highest id is 42.
        if( element.get( "id" ).isEmpty() ) {
          element.put( "id", "" + (++maxId) );
        }

        // For example, spezial "7" with textRequired false becomes 7 & ~2 = 5, and spezial "" with
        // textRequired true becomes 2.
        boolean textRequired = Boolean.parseBoolean( element.get( "textRequired" ) );
        // The textRequired checkbox is written back into spezial as bit value 2; any other bits
        // that spezial held before are kept.
        String spezialRaw = element.get( "spezial" );
        int oldSpecial = spezialRaw == null || spezialRaw.isEmpty() ? 0 : Integer.parseInt( spezialRaw );
        element.put( "spezial", "" + ((oldSpecial & ~2) | (textRequired ? 2 : 0)) );
      }
      //sort actions
      changedValueRaw.sort( ( o1, o2 ) -> o1.get("AktBezeichnung" ).compareToIgnoreCase( o2.get( "AktBezeichnung" ) ) );
      // The edited rows are changed in place and returned sorted by name, ignoring case.
      return changedValueRaw;
    }
    // Without edits, the stored actions are converted into the same map format the form uses.
    List<ActionVO> list = ActionManager.getInstance().getAll( true );
    ActionList cList = new ActionList();
    cList.addAll( list );

    ArrayList<HashMap<String, String>> result = new ArrayList<>();

    for( ActionVO action : cList ) {
      HashMap<String, String> entry = convertToHashmap( action );
      // internal actions or not changeable actions (except action 9) can not be deleted
      if( action.isInternal() ||
          ( Arrays.asList( notChangeableStatusActionIDs ).contains( action.getId() + "" ) && action.getId() != 9 ) ) {
        // hide="true" triggers the delete-disabled condition set in the constructor; every other
        // row keeps the "false" set by convertToHashmap.
        entry.put( "hide", "true" );
      }
      result.add( entry );
    }
    //sort actions
    result.sort( Comparator.comparing( o -> o.get( "AktBezeichnung" ), String.CASE_INSENSITIVE_ORDER ) );
    // Same case-insensitive name order as the edited branch, so both paths show rows in the same
    // order.
    return result;
  }

  /**
   * Writes every value as a string under the form's property keys; textRequired is derived from
   * bit 2 of special, so special 6 gives "true" and special 5 gives "false".
   */
  private static HashMap<String, String> convertToHashmap( ActionVO action ) {
    HashMap<String, String> result = new HashMap<>();
    result.put( "id", action.getId() + "" );
    result.put( "AktBezeichnung", action.getDisplayValue());
    result.put( "Status", action.getStatusID() + "" );
    result.put( "intern", action.isInternal() + "" );
    result.put( "PauschAdd", action.getBillingType() + "" );
    result.put( "PauschSelekt", action.getLumpSumType() + "" );
    result.put( "AktPauschale", action.getFixedCharge() + "" );
    result.put( "spezial", action.getSpecial() + "" );
    result.put( "UserInVis", action.isHidden() + "" );
    result.put( "textRequired", ( ( action.getSpecial() & 2 ) > 0 ) + "" );
    result.put( "hide", "false" );
    return result;
  }

  /**
   * Converts the given list of properties to an ActionList
   *
   * @param result the hashmap
   * @return the list of actions
   */
  public static ActionList convertToList( HashMap<String, String>[] result ) {
    // Entries are converted in array order; a value that cannot be parsed makes Integer.parseInt
    // or Double.parseDouble throw NumberFormatException for the whole list.
    ActionList map = new ActionList();
    for( HashMap<String, String> action : result ) {
      ActionVO info = convertToEntry( action );
      map.add( info );
    }
    return map;
  }

  /**
   * Reverses convertToHashmap; a missing id becomes -1, while the other numeric keys must be
   * present and parseable.
   */
  private static ActionVO convertToEntry( HashMap<String, String> actionMap ) {
    String id = actionMap.get( "id" );
    if( id == null ) {
      id = "-1";
    }
    int idNum = Integer.parseInt( id );
    String name = actionMap.get( "AktBezeichnung" );
    int status = Integer.parseInt( actionMap.get( "Status" ) );
    boolean intern = Boolean.parseBoolean( actionMap.get( "intern" ) );
    int billingType = Integer.parseInt( actionMap.get( "PauschAdd" ) );
    int lumpSumType = Integer.parseInt( actionMap.get( "PauschSelekt" ) );
    double flatCharge = Double.parseDouble( actionMap.get( "AktPauschale" ) );
    int special = Integer.parseInt( actionMap.get( "spezial" ) );
    boolean invisibleToUser = Boolean.parseBoolean( actionMap.get( "UserInVis" ) );
    return new ActionVO( idNum, name, status, intern, billingType, lumpSumType, flatCharge, false, special, invisibleToUser );
  }

  /**
   * Creates the row action for adding a new action.
   *
   * @param t Translator
   * @param language the language for the flat rate labels
   * @return the ConfigRowAction
   */
  private static ConfigRowAction getRowAction( Translator t, String language ) {
    // Defines the "action.new" dialog: one unnamed property group, the field list, and the
    // conditions that enable or show fields based on the row's current values.
    ConfigAction action = new ConfigAction( "action.new", t.translate( "AddAction" ) );
    ConfigCategory category = new ConfigCategory( 0, "action.new", t.translate( "Action" ), "ticket.settings.actions" );

    ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
    propertyGroups.add( new ConfigPropertyGroup( 0, "action.new.group", "" ) );

    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
    List<ConfigProperty> propertyList = new ArrayList<>();
    // Every property below is added to this list, which is registered under the same key as the
    // single group created above.
    properties.put( "action.new.group", propertyList );

    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
    ConditionGenerator g = new ConditionGenerator();

    //only custom actions or changeable status actions can change the status
    ConfigCondition customAction = getIsCustomActionCondition();
    // The Status field is enabled for custom actions and for ids in changeableStatusActionIDs.
    ConfigCondition changeableStatusAction = getIsChangeableStatusCondition();
    ConfigCondition statusChangeable = g.createCondition().or( customAction, changeableStatusAction );

    conditions.add( g.enableActionFor( statusChangeable, "Status" ) );

    //text can not be required for some predefined actions
    ConfigCondition canRequireTextCondition = getCanRequireTextCondition();
    // The textRequired checkbox is hidden for the ids listed in getCanRequireTextCondition.
    conditions.add( g.visibleActionFor( canRequireTextCondition, "textRequired" ) );

    ConfigCondition offersAccounting = getOffersAccounting();
    // The three accounting fields are shown only for custom actions and for ids 1, 2 and 9.
    conditions.add( g.visibleActionFor( offersAccounting, "PauschAdd" ) );
    conditions.add( g.visibleActionFor( offersAccounting, "PauschSelekt" ) );
    conditions.add( g.visibleActionFor( offersAccounting, "AktPauschale" ) );

    //only enable flat rates if billing type is not hourly
    ConfigCondition isPauschale = g.createCondition()
                                    .property( "PauschAdd" )
                                    .equals()
                                    .value( "1" );

    // PauschAdd values come from the billing select below: "1" is FlatRate and "2" is
    // BothFlatRateAndHourly.
    ConfigCondition isStundensatzPauschale = g.createCondition()
                                    .property( "PauschAdd" )
                                    .equals()
                                    .value( "2" );

    ConfigCondition needsPauschale = g.createCondition().or( isPauschale, isStundensatzPauschale );

    // With PauschAdd "0" (Hourly) the flat-rate type select is disabled.
    conditions.add( g.enableActionFor( needsPauschale, "PauschSelekt" ) );

    ConfigCondition isAktionPauschale = g.createCondition()
                                    .property( "PauschSelekt" )
                                    .equals()
                                    .value( "0" );
    // The charge is editable only when a flat rate applies and type "0" (flatRateAction) is
    // chosen; for example PauschAdd "2" with PauschSelekt "0" enables it, but PauschSelekt "1"
    // disables it.
    conditions.add( g.enableActionFor( g.createCondition().and(needsPauschale, isAktionPauschale), "AktPauschale" ) );

    ConfigRowAction rowAction = new ConfigRowAction( action, null, category, propertyGroups, properties, conditions );

    //new Action
    propertyList.add( propWith( "SimpleText", t.translate( "AktBezeichnung" ), "AktBezeichnung", "" ) );
    // One option per status, each with an icon path built from its id.
    List<LocalizedKey> statusList = StatusManager.getInstance().getAll( true ).stream()
                                    .map( s -> new LocalizedKeyWithIcon( s.getId() + "", s.getDisplayValue(), "images/data/0/" + s.getId() ) )
                                    .collect( Collectors.toList() );
    SelectConfigProperty statuses = new SelectConfigProperty( 123, "Status", "FixNumber", t.translate( "Status" ),
                                    "100", "", statusList );
    propertyList.add( statuses );

    propertyList.add( new BooleanConfigProperty( 0, "UserInVis", "Boolean", t.translate( "UserInVis" ), null, null, "false" ) );
    propertyList.add( new BooleanConfigProperty( 0, "textRequired", "Boolean", t.translate( "textRequired" ), null, null, "false" ) );

    List<LocalizedKey> billingTypes = new ArrayList<>();
    billingTypes.add( new LocalizedKey( "0", t.translate( "Hourly" ) ) );
    billingTypes.add( new LocalizedKey( "1", t.translate( "FlatRate" ) ) );
    billingTypes.add( new LocalizedKey( "2", t.translate( "BothFlatRateAndHourly" ) ) );

    SelectConfigProperty billingTypeSelect = new SelectConfigProperty( 200, "PauschAdd", "FixNumber", t.translate( "PauschAdd" ),
                                                                       "0", "", billingTypes );
    propertyList.add( billingTypeSelect );

    List<LocalizedKey> flatRateTypes = new ArrayList<>();
    flatRateTypes.add( new LocalizedKey( "0", t.translate( "flatRateAction" ) ) );

    // The three option labels are read from stored translation texts in the "helpdesk" namespace
    // for the settings language.
    TranslationTextConnector ttc = ServerPluginManager.getInstance().getSingleInstance( TranslationTextConnector.class );

    String aString = TranslationAdapter.getTranslationKeyForOldSetID( PAUSCHALE_1_LABEL_KEY );
    String bString = TranslationAdapter.getTranslationKeyForOldSetID( PAUSCHALE_2_LABEL_KEY );
    String cString = TranslationAdapter.getTranslationKeyForOldSetID( PAUSCHALE_3_LABEL_KEY );

    try {
      String translatedLump1 = ttc.getTranslationText( "helpdesk", aString, language );
      String translatedLump2 = ttc.getTranslationText( "helpdesk", bString, language );
      String translatedLump3 = ttc.getTranslationText( "helpdesk", cString, language );

      flatRateTypes.add( new LocalizedKey( "1", translatedLump1 ) );
      flatRateTypes.add( new LocalizedKey( "2", translatedLump2 ) );
      flatRateTypes.add( new LocalizedKey( "3", translatedLump3 ) );
    } catch( SQLException throwables ) {
      // When reading fails, the error is logged and only option "0" (flatRateAction) is offered.
      HDLogger.error( throwables );
    }

    SelectConfigProperty flatRateTypeSelect = new SelectConfigProperty( 201, "PauschSelekt", "FixNumber", t.translate( "PauschSelekt" ),
                                                                        "0", "", flatRateTypes );
    propertyList.add( flatRateTypeSelect );

    propertyList.add( propWith("FloatNumber", t.translate("AktPauschale"), "AktPauschale", "0" ) );

    // Hidden fields carry intern and id so the conditions above can test them; a new row has empty
    // values, which matches neither id list, so it is treated as a custom action and receives its
    // id in getObjectListValue.
    propertyList.add( propWith("Hidden", "intern", "intern", "" ) );
    propertyList.add( propWith("Hidden", "id", "id", "" ) );
    return rowAction;
  }

  private static ConfigCondition getIsChangeableStatusCondition() {
    ConditionGenerator g = new ConditionGenerator();
    // The id array is serialized to a JSON array string, the value format the isIn conditions use
    // here.
    String changeableStatusActions = new Json().toJson( changeableStatusActionIDs );
    ConfigCondition onlyIncreaseDecreasePriority = g.createCondition()
                                    .property( "id" )
                                    .isIn()
                                    .value( changeableStatusActions );
    return onlyIncreaseDecreasePriority;
  }

  /**
   * True when the row is a custom action or its id is "1", "2" or "9".
   */
  private static ConfigCondition getOffersAccounting(){
    ConfigCondition customAction = getIsCustomActionCondition();
    ConditionGenerator g = new ConditionGenerator();

    ConfigCondition isBearbeitenBeendenOrUebernehmen = g.createCondition()
                                    .property( "id" )
                                    .isIn()
                                    .value( new Json().toJson( new String[]{"1", "2", "9"} ) );

    ConfigCondition offersAccounting = g.createCondition().or( customAction, isBearbeitenBeendenOrUebernehmen );
    return offersAccounting;
  }

  /**
   * An action is custom when intern is not "true" and its id is not in
   * notChangeableStatusActionIDs.
   */
  private static ConfigCondition getIsCustomActionCondition() {
    ConditionGenerator g = new ConditionGenerator();
    ConfigCondition isIntern = g.createCondition()
                                    .property( "intern" )
                                    .equals()
                                    .value( "true" );

    String notChangeableStatusActions = new Json().toJson( notChangeableStatusActionIDs );
    ConfigCondition isOneOfNotChangeableStatusActions = g.createCondition()
                                    .property( "id" )
                                    .isIn()
                                    .value( notChangeableStatusActions );

    ConfigCondition isNotOneOfNotChangeableActions = g.createCondition().not( isOneOfNotChangeableStatusActions );

    ConfigCondition customAction = g.createCondition().and( g.createCondition().not( isIntern ), isNotOneOfNotChangeableActions );
    return customAction;
  }

  /**
   * True for every id not in the list below, including the empty id of a new row.
   */
  private static ConfigCondition getCanRequireTextCondition() {
    ConditionGenerator g = new ConditionGenerator();
    //these actions never require a text
    String actionsThatCannotRequireText = new Json().toJson( new String[]{"-16",
                    "-15",
                    "-14",
                    "-13",
                    "-12",
                    "-11",
                    "-9",
                    "-23",
                    "-24",
                    "-7",
                    "-21",
                    "-6",
                    "-5",
                    "-1",
                    "6",
                    "-10",
                    "3",
                    "-8",
                    "4",
                    "-32",
                    "-31",
                    "-22",
                    "-26",
                    "-27",
                    "-28",
                    "-19",
                    "-18",
                    "-30",
                    "-29",
                    "-25",
                    "-33",
                    "-17"});
    ConfigCondition isAnActionThatCannotRequireText = g.createCondition()
                    .property( "id" )
                    .isIn()
                    .value( actionsThatCannotRequireText );
    ConfigCondition canRequireTextCondition = g.createCondition().not( isAnActionThatCannotRequireText );
    return canRequireTextCondition;
  }

  /**
   * Builds a plain property with id 0 from a type, a label, a key and a default value.
   */
  private static ConfigProperty propWith(String type, String label, String keyName, String value ) {
    return new ConfigProperty( 0, keyName, type, label, value, null, null );
  }

}
