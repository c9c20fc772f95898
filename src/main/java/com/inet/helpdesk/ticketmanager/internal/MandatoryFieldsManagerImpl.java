package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO.MandatoryType;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.ticketmanager.access.TicketActionValidator;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Settings for mandatory fields, readonly at runtime but can be changed between requests by changing 
 * the setting.
 *
 */
public class MandatoryFieldsManagerImpl implements MandatoryFieldsManager {

  // according to tblSettings
  public static final int IDENTIFIER_KEY = 13;

  public static final int PRIORITY_KEY = 14;

  public static final int CATEGORY_KEY = 15;

  public static final int CLASSIFICATION_KEY = 25;

  public static final int ITIL_KEY = 29;

  public static final int TARGET_TIME_KEY = 51;

  public static final int CUSTOM_1_KEY = 17;
  public static final int CUSTOM_2_KEY = 18;
  public static final int CUSTOM_3_KEY = 19;
  public static final int CUSTOM_4_KEY = 20;

  public static final int NONE_BIT = 0;
  public static final int DISPATCHER_BIT = 1;
  public static final int SUPPORTER_BIT = 2;
  public static final int SETTING_BENUTZER_PFLICHTFELD = 0x2;
  public static final int SETTING_BENUTZER_ANZEIGEN = 0x1;
  public static final int SETTING_BENUTZER_NICHT_ANZEIGEN = 0x0;

  private List<MandatoryFieldVO> mandatoryFields = new ArrayList<>();
  /**
   * Static, so one reload request resets loading for every instance, while the loaded list itself
   * is kept per instance.
   */
  private static boolean initialized = false;

  public static MandatoryFieldsManagerImpl getInstance() {
    return (MandatoryFieldsManagerImpl)ServerPluginManager.getInstance().getSingleInstance( MandatoryFieldsManager.class );
  }

  /**
   * Marks the settings to be reloaded on the next access
   */
  public static void settingsCouldHaveChanged() {
    // Only clears the flag; the table is read again lazily by the next call that runs init.
    initialized = false;
  }

  /**
   * Tries to load the settings
   */
  private void init() {
    if( initialized ) {
      return;
    }
    // Fields are collected into a new list and swapped in at the end, so readers never see a
    // partly filled list.
    List<MandatoryFieldVO> newFields = new ArrayList<>();
    ConnectionFactory confac = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    try (Connection con = confac.getConnection(); Statement stm = con.createStatement(); ResultSet rs = stm.executeQuery( "SELECT * FROM tblSettings" )) {
      while( rs.next() ) {
        // An unexpected Selektion value for a visible field throws IllegalArgumentException from
        // the mapping methods, which is not caught here and aborts the whole load.
        initMandatoryField( rs.getInt( "SetID" ), rs.getInt( "Pflichtfeld" ), rs.getInt( "Selektion" ), newFields );
      }
      mandatoryFields = Collections.unmodifiableList( newFields );
      // Set only after a complete read; on an SQL error the previous list stays and the next
      // access tries again.
      initialized = true;
    } catch( SQLException sqle ) {
      HDLogger.error( sqle );
    }
  }

  private void initMandatoryField( int setIDInDb, int mandatoryFlag, int selection, List<MandatoryFieldVO> mandatoryFields ) {
    // Pflichtfeld is a bit mask: bit 1 makes the field mandatory for dispatchers and bit 2 for
    // supporters, so 3 means both.
    boolean disp = (mandatoryFlag & DISPATCHER_BIT)>0;
    boolean supporter = (mandatoryFlag & SUPPORTER_BIT)>0;
    TicketField field;
    MandatoryType enduser;
    Object defaultValue = null;
    switch(setIDInDb){
      case IDENTIFIER_KEY:
        field = Tickets.FIELD_IDENTIFIER;
        defaultValue = "";
        enduser = MandatoryType.HIDDEN;
        break;
      case PRIORITY_KEY:
        field = Tickets.FIELD_PRIORITY_ID;
        defaultValue = DefaultValueManagerImpl.getInstance().getPriorityDefault();
        enduser = ofPriority( selection );
        break;
      case CATEGORY_KEY:
        field = Tickets.FIELD_CATEGORY_ID;
        defaultValue = null;
        enduser = ofCategory( selection );
        break;
      case CUSTOM_1_KEY:
        field = Tickets.FIELD_CUSTOM_1;
        defaultValue ="";
        enduser = ofNormalIndex( selection );
        break;
      case CUSTOM_2_KEY:
        field = Tickets.FIELD_CUSTOM_2;
        defaultValue ="";
        enduser = ofNormalIndex( selection );
        break;
      case CUSTOM_3_KEY:
        field = Tickets.FIELD_CUSTOM_3;
        defaultValue ="";
        enduser = ofNormalIndex( selection );
        break;
      case CUSTOM_4_KEY:
        field = Tickets.FIELD_CUSTOM_4;
        defaultValue ="";
        enduser = ofNormalIndex( selection );
        break;
        
      case CLASSIFICATION_KEY:
        field = Tickets.FIELD_CLASSIFICATION_ID;
        defaultValue = 0;
        enduser = ofNormalIndex( selection );
        break;
      case ITIL_KEY:
        field = Tickets.FIELD_ITIL_ID;
        defaultValue = Tickets.FIELD_ITIL_ID.getDefaultValue();
        enduser = MandatoryType.HIDDEN; //does not show in frontend
        break;
      case TARGET_TIME_KEY:
        field = Tickets.FIELD_TARGET_TIME;
        defaultValue = 0;
        enduser = MandatoryType.HIDDEN; //does not show in frontend
        break;
      default:
        // Settings rows with any other SetID are ignored and produce no entry.
        return; //field not supported
    }
    // The default is the value a required field must be changed from, not only a value used to
    // prefill it.
    mandatoryFields.add(createFieldVO(field, disp, supporter, enduser, defaultValue));
  }

  private static MandatoryType ofNormalIndex( int val ) {
    switch( val ) {
      case SETTING_BENUTZER_NICHT_ANZEIGEN:
        return MandatoryType.HIDDEN;
      case SETTING_BENUTZER_ANZEIGEN:
        return MandatoryType.VISIBLE;
      case SETTING_BENUTZER_PFLICHTFELD:
        return MandatoryType.REQUIRED;
      default:
        throw new IllegalArgumentException( "Bad value: " + val );
    }
  }

  private static MandatoryType ofPriority(int val ) {
    //inconsistent with normal index
    switch( val ) {
      case SETTING_BENUTZER_NICHT_ANZEIGEN:
        return MandatoryType.VISIBLE;
      case SETTING_BENUTZER_ANZEIGEN:
        return MandatoryType.HIDDEN;
      case SETTING_BENUTZER_PFLICHTFELD:
        return MandatoryType.REQUIRED;
      default:
        throw new IllegalArgumentException( "Bad value: " + val );
    }
  }

  private static MandatoryType ofCategory(int val ) {
    //inconsistent with normal index again
    switch( val ) {
      case SETTING_BENUTZER_NICHT_ANZEIGEN:
        return MandatoryType.VISIBLE;
      case SETTING_BENUTZER_ANZEIGEN:
        return MandatoryType.REQUIRED;
      case SETTING_BENUTZER_PFLICHTFELD:
        return MandatoryType.HIDDEN;
      default:
        throw new IllegalArgumentException( "Bad value: " + val );
    }
  }

  private <T> MandatoryFieldVO<T> createFieldVO( TicketField<T> field, boolean disp, boolean supporter, MandatoryType enduser, T defaultValue ) {
    return new MandatoryFieldVO<T>( field, disp, supporter, enduser, defaultValue);
  }


  /**
   * Checks all end user mandatory values. If a required field value is null or the default value it will
   * throw an exception.
   * This does not check permissions!
   * @param ticketData The ticket data to check the settings against.
   */
  public void checkMandatoryUserValues(MutableTicketData ticketData ) {
    init();
    mandatoryFields.stream().filter(f -> f.getUserMandatorySetting() == MandatoryType.REQUIRED).forEach( mandatField -> {
      checkValueInternalThrow( mandatField.getTicketField(), ticketData.get(mandatField.getTicketField() ), mandatField.getDefaultValueToBeChanged() );
    } );
  }

  /**
   * Checks all supporter mandatory values. If a required field value is null or the default value it will
   * throw an exception.
   * This does not check permissions!
   * @param ticketData The ticket data to check the settings against.
   */
  public void checkMandatorySupporterValues(MutableTicketData ticketData ) {
    init();
    mandatoryFields.stream().filter( MandatoryFieldVO::isRequiredForSupporter ).forEach( mandatField -> {
      checkValueInternalThrow( mandatField.getTicketField(), ticketData.get(mandatField.getTicketField() ), mandatField.getDefaultValueToBeChanged() );
    } );
  }

  /**
   * Checks the dispatcher mandatory values. If a required field value is null or the default value it will
   * throw an exception.
   * This does not check permissions!
   * @param ticketData The ticket data to check the settings against.
   */
  public void checkMandatoryDispatcherValues(MutableTicketData ticketData ) {
    init();
    mandatoryFields.stream().filter( MandatoryFieldVO::isRequiredForDispatcher ).forEach( mandatField -> {
      checkValueInternalThrow( mandatField.getTicketField(), ticketData.get(mandatField.getTicketField() ), mandatField.getDefaultValueToBeChanged() );
    } );

  }

  /**
   * Checks the dispatcher mandatory values. If a required field value is null or the default value it will
   * throw an exception.
   * This does not check permissions!
   * @param ticketData The ticket data to check the settings against.
   */
  public void checkMandatoryDispatcherValues(TicketVOSingle ticketData ) {
    init();
    mandatoryFields.stream().filter( MandatoryFieldVO::isRequiredForDispatcher ).forEach( mandatField -> {
      checkValueInternalThrow( mandatField.getTicketField(), ticketData.getValue(mandatField.getTicketField() ), mandatField.getDefaultValueToBeChanged() );
    } );

  }

  @Override
  public Map<TicketField, String> getInfoAboutFieldsToChangeBeforeAction( TicketVO ticket, ActionVO actionToApply ) {
    init();
    HashMap<TicketField, String> requiredFields = new HashMap<>();
    TicketPermissionContext context = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket.getID() );
    Predicate<? super MandatoryFieldVO> filter;
    if( TicketActionValidator.mustCheckMandatorySupporterFields( ticket, context, actionToApply ) ) {
      filter = MandatoryFieldVO::isRequiredForSupporter;
    } else if( context.hasDispatcherAccessToTicket() && actionToApply.getId() == 5 ){
      filter = MandatoryFieldVO::isRequiredForDispatcher;
    } else {
      // When no mandatory check applies an empty map is returned, but only to callers with some
      // access to the ticket.
      if( context.hasAnyAccessToTicket() ) {
        return requiredFields;
      } else {
        // if there is no permission to perform an action, it makes no sense to help with the mandatory fields
        throw new AccessDeniedException();
      }
    }
    mandatoryFields.stream().filter( filter ).forEach( mandatField -> {
      // Collects every missing field with its message instead of throwing on the first one.
      String message = checkValueInternal( mandatField.getTicketField(), ticket.getValue(mandatField.getTicketField() ), mandatField.getDefaultValueToBeChanged() );
      if( message != null ) {
        requiredFields.put( mandatField.getTicketField(), message );
      }
    } );
    return requiredFields;
  }

  private void checkValueInternalThrow( TicketField field, Object value, Object noValue ) {
    String error = checkValueInternal( field, value, noValue );
    if( error != null ) {
      throw new IllegalArgumentException( error );
    }
  }

  private String checkValueInternal( TicketField field, Object value, Object noValue ) {
    // A field passes when it has a value that differs from its default; with a null default any
    // non-null value passes.
    if(value!=null && ( noValue==null || !noValue.equals(value))){
      return null; //value is set and differs from the value to be changed
    }
    // Priority and ITIL get their own messages only when a value is present but still equals the
    // default.
    if(value !=null && field == Tickets.FIELD_PRIORITY_ID){
      //priority still has its default value
      return Tickets.MSG.getMsg( "error.prioMustBeChanged" );
    }
    if(value !=null && field == Tickets.FIELD_ITIL_ID){
      //itil still has its default value
      return Tickets.MSG.getMsg( "error.itilMustBeChanged" );
    }
    List<TicketFieldDefinition> fieldDefinitions = ServerPluginManager.getInstance().get( TicketFieldDefinition.class );
    // Looks up the display name by field key; the message needs a definition registered for every
    // field that can fail here.
    TicketFieldDefinition ticketFieldDefinition = fieldDefinitions.stream().filter(def -> def.getKey().equals( field.getKey() ) ).findAny().orElse( null );
    return Tickets.MSG.getMsg( "error.missingFieldValue", ticketFieldDefinition.getDisplayName() );
  }

  /**
   * Returns a list of static information about the fields and their state<br>
   * Note that the returned list is unmodifiable once the settings are loaded!
   * @return the mandatory flags
   */
  @Override
  public List<MandatoryFieldVO> getMandatoryFieldSettings() {
    init();
    // Until the first successful load this is the initial empty modifiable list.
    return mandatoryFields;
  }
}
