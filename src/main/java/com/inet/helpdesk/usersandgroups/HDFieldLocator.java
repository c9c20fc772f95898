package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A class that maps old database keys to the new typed field system and
 * vice versa.
 * 
 * <p>
 * The mapping from old to new keys is complete, since all possible old keys
 * are known, but the mapping from new keys to old keys only works for
 * HelpDesk's built-in fields.
 */
public class HDFieldLocator
{

  /**
   * Prefix used for old fields that are neither ticket nor device fields and have no typed
   * equivalent.
   */
  private static final String TRANSLATION_PREFIX_OTHER = "_";

  private static final String TRANSLATION_PREFIX_USERFIELD = "UF_";

  private static final String TRANSLATION_PREFIX_DEVICEFIELD = "DF_";

  private static final String TRANSLATION_PREFIX_TICKETFIELD = "TF_";

  // Maps each old-style database key to its equivalent field from FieldKey.
  private static Map<Field, com.inet.usersandgroups.api.Field> dbKeyToFieldKey = new HashMap<Field, com.inet.usersandgroups.api.Field>()
  {

    {
      // Several old keys map to the same typed field (category and category id, resource id and
      // its display name). The reverse map therefore cannot hold every old key.
      put( Field.USERDATA_EMAIL, UsersAndGroups.FIELD_EMAIL );
      put( Field.USERDATA_FIRSTNAME, UsersAndGroups.FIELD_FIRSTNAME );
      put( Field.USERDATA_LASTNAME, UsersAndGroups.FIELD_LASTNAME );

      put( Field.USERDATA_COMPUTERNAME, HDUsersAndGroups.FIELD_COMPUTER_NAME );
      put( Field.USERDATA_COSTCENTRE, HDUsersAndGroups.FIELD_COST_CENTRE );
      put( Field.USERDATA_DEPARTMENT, HDUsersAndGroups.FIELD_DEPARTMENT );
      put( Field.USERDATA_GROUP, HDUsersAndGroups.FIELD_GROUP_ID );
      put( Field.USERDATA_IMPORT_NAME, HDUsersAndGroups.FIELD_IMPORT_NAME );
      put( Field.USERDATA_LANGUAGE, HDUsersAndGroups.FIELD_LANGUAGE );
      put( Field.USERDATA_LOCATION, HDUsersAndGroups.FIELD_LOCATION_ID );
      put( Field.USERDATA_ROOM, HDUsersAndGroups.FIELD_ROOM );
      put( Field.USERDATA_TELEPHONE, HDUsersAndGroups.FIELD_TELEPHONE );
      put( Field.USERDATA_LUMPSUM1, HDUsersAndGroups.FIELD_LUMP_SUM_1 );
      put( Field.USERDATA_LUMPSUM2, HDUsersAndGroups.FIELD_LUMP_SUM_2 );
      put( Field.USERDATA_LUMPSUM3, HDUsersAndGroups.FIELD_LUMP_SUM_3 );
      put( Field.USERDATA_USERFIELD1, HDUsersAndGroups.FIELD_CUSTOM_1 );
      put( Field.USERDATA_USERFIELD2, HDUsersAndGroups.FIELD_CUSTOM_2 );
      put( Field.USERDATA_USERFIELD3, HDUsersAndGroups.FIELD_CUSTOM_3 );
      put( Field.USERDATA_USERFIELD4, HDUsersAndGroups.FIELD_CUSTOM_4 );
      put( Field.USERDATA_USERFIELD5, HDUsersAndGroups.FIELD_CUSTOM_5 );
      put( Field.USERDATA_USERFIELD6, HDUsersAndGroups.FIELD_CUSTOM_6 );

      put( Field.TICKETDATA_CATEGORY, Tickets.FIELD_CATEGORY_ID );
      put( Field.TICKETDATA_CATEGORYID, Tickets.FIELD_CATEGORY_ID );
      put( Field.TICKETDATA_CLASSIFICATIONID, Tickets.FIELD_CLASSIFICATION_ID );
      put( Field.TICKETDATA_DEADLINE, Tickets.FIELD_DEADLINE );
      put( Field.TICKETDATA_DUETIME, Tickets.FIELD_TARGET_TIME );
      put( Field.TICKETDATA_HASATTACHMENTS, Tickets.ATTRIBUTE_ATTACHMENTS );
      put( Field.TICKETDATA_INQUIRYDATE, Tickets.ATTRIBUTE_INQUIRY_DATE );
      put( Field.TICKETDATA_ITILID, Tickets.FIELD_ITIL_ID );
      put( Field.TICKETDATA_LASTMODIFIED, Tickets.ATTRIBUTE_LAST_CHANGED );
      put( Field.TICKETDATA_LASTTEXTEDITOR, Tickets.ATTRIBUTE_LAST_EDITOR_GUID );
      put( Field.TICKETDATA_ORDERID, Tickets.ATTRIBUTE_BUNDLE_ID );
      put( Field.TICKETDATA_PRIORITYID, Tickets.FIELD_PRIORITY_ID );
      put( Field.TICKETDATA_REQUESTMAILACCOUNT, Tickets.ATTRIBUTE_EMAIL_EINGANG );
      put( Field.TICKETDATA_RESOURCEID_DISPLAYNAME, Tickets.FIELD_RESOURCE_GUID );
      put( Field.TICKETDATA_RESOURCEID, Tickets.FIELD_RESOURCE_GUID );
      put( Field.TICKETDATA_SPECIALFIELD, Tickets.FIELD_IDENTIFIER );
      put( Field.TICKETDATA_STATUSID, Tickets.ATTRIBUTE_STATUS_ID );
      put( Field.TICKETDATA_SUBJECT, Tickets.FIELD_SUBJECT );
      put( Field.TICKETDATA_SUMTIMES, Tickets.ATTRIBUTE_SUM_TIME );
      put( Field.TICKETDATA_TERMINVEREINBARUNG, Tickets.FIELD_TERMINVEREINBARUNG );
      put( Field.TICKETDATA_TICKETFIELD1, Tickets.FIELD_CUSTOM_1 );
      put( Field.TICKETDATA_TICKETFIELD2, Tickets.FIELD_CUSTOM_2 );
      put( Field.TICKETDATA_TICKETFIELD3, Tickets.FIELD_CUSTOM_3 );
      put( Field.TICKETDATA_TICKETFIELD4, Tickets.FIELD_CUSTOM_4 );
      put( Field.TICKETDATA_TICKETFIELD5, Tickets.FIELD_CUSTOM_5 );
      put( Field.TICKETDATA_TICKETFIELD6, Tickets.FIELD_CUSTOM_6 );
      put( Field.TICKETDATA_TICKETFIELD7, Tickets.FIELD_CUSTOM_7 );
      put( Field.TICKETDATA_TICKETID, Tickets.ATTRIBUTE_TICKET_ID );
      put( Field.TICKETDATA_WORKFLOWTICKETID, Tickets.ATTRIBUTE_WORKFLOW_ID );
    }
  };

  /**
   * When two old keys share a typed field, the merge function keeps the first one it sees. HashMap
   * iteration order decides which old key getOldDbFieldForNewField returns for such a field.
   */
  private static Map<com.inet.usersandgroups.api.Field, Field> fieldKeyToDbKey = dbKeyToFieldKey.entrySet()
                                                                                                .stream()
                                                                                                .collect( Collectors.toMap( Entry::getValue,
                                                                                                                            Entry::getKey,
                                                                                                                            ( first, second ) -> first ) );

  /**
   * Maps each legacy language set ID to the main old field for that set. IDs 28, 30 and 31 are
   * absent, so getTranslationKeyForSetID throws for them.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static final Map<Integer, Field> OLD_TRANSLATION_ID_TO_MAIN_DB_KEY = new HashMap()
  {

    {
      put( 1, Field.USERDATA_LOCATION );
      put( 2, Field.USERDATA_USERFIELD1 );
      put( 3, Field.USERDATA_USERFIELD2 );
      put( 4, Field.USERDATA_USERFIELD3 );
      put( 5, Field.USERDATA_USERFIELD4 );
      put( 6, Field.USERDATA_USERFIELD5 );
      put( 7, Field.USERDATA_USERFIELD6 );

      put( 8, Field.DEVICEDATA_DEVICEFIELD1 );
      put( 9, Field.DEVICEDATA_DEVICEFIELD2 );
      put( 10, Field.DEVICEDATA_DEVICEFIELD3 );
      put( 11, Field.DEVICEDATA_DEVICEFIELD4 );
      put( 12, Field.DEVICEDATA_DEVICEFIELD5 );

      put( 13, Field.TICKETDATA_SPECIALFIELD );
      put( 14, Field.TICKETDATA_PRIORITYID );
      put( 15, Field.TICKETDATA_CATEGORY );
      put( 16, Field.USERDATA_GROUP );

      put( 17, Field.TICKETDATA_TICKETFIELD1 );
      put( 18, Field.TICKETDATA_TICKETFIELD2 );
      put( 19, Field.TICKETDATA_TICKETFIELD3 );
      put( 20, Field.TICKETDATA_TICKETFIELD4 );
      put( 21, Field.TICKETDATA_TICKETFIELD5 );

      put( 22, Field.USERDATA_LUMPSUM1 );
      put( 23, Field.USERDATA_LUMPSUM2 );
      put( 24, Field.USERDATA_LUMPSUM3 );

      put( 25, Field.TICKETDATA_CLASSIFICATIONID );
      put( 26, Field.TICKETDATA_TICKETFIELD6 );
      put( 27, Field.TICKETDATA_TICKETFIELD7 );
      put( 29, Field.TICKETDATA_ITILID );

      put( 32, Field.DEVICEDATA_DISPLAYNAME );
      put( 33, Field.DEVICEDATA_TYPE );
      put( 34, Field.DEVICEDATA_PLANTNUMBER );
      put( 35, Field.DEVICEDATA_LICENSEID );
      put( 36, Field.DEVICEDATA_COSTCENTRE );
      put( 37, Field.DEVICEDATA_ROOM );
      put( 38, Field.DEVICEDATA_COMPUTERNAME );
      put( 39, Field.DEVICEDATA_SERIALNUMBER );
      put( 40, Field.DEVICEDATA_INVOICENUMBER );
      put( 41, Field.DEVICEDATA_PURCHASEDATE );

      put( 42, Field.DEVICEDATA_WARRANTY );
      put( 43, Field.USERDATA_ROOM );
      put( 44, Field.USERDATA_COMPUTERNAME );
      put( 45, Field.USERDATA_DEPARTMENT );
      put( 46, Field.USERDATA_COSTCENTRE );

      put( 47, Field.DEVICEDATA_DEVICEFIELD6 );
      put( 48, Field.DEVICEDATA_DEVICEFIELD7 );
      put( 49, Field.DEVICEDATA_DEVICEFIELD8 );
      put( 50, Field.DEVICEDATA_DEVICEFIELD9 );

      put( 51, Field.TICKETDATA_DUETIME );
      put( 52, Field.DEVICEDATA_PRICE );
    }
  };

  /**
   * Gets the typed field for the corresponding Field from FieldKey.
   *
   * @param <T> The type of the field.
   * @param dbKey The database key for which the corresponding field shall be
   *          returned.
   * @return The field corresponding to the old-style database field.
   */
  public static <T extends com.inet.usersandgroups.api.Field> T getUserFieldForDBKey( String dbKey )
  {
    // Only USERDATA fields are searched, and their getKey is compared with dbKey. A matching key
    // that has no entry in dbKeyToFieldKey returns null, not an exception.
    Optional<Field> field = Arrays.stream( Field.values() )
                                  .filter( f -> f.name().startsWith( "USERDATA" ) )
                                  .filter( f -> f.getKey() != null && f.getKey().equals( dbKey ) )
                                  .findFirst();
    if( field.isPresent() )
    {
      return getFieldForOldDbField( field.get() );
    }
    throw new IllegalArgumentException( "No such field: " + dbKey );
  }

  /**
   * Gets the typed field for the corresponding Field from FieldKey.
   *
   * @param <T> The type of the field.
   * @param dbKey The database key for which the corresponding field shall be
   *          returned.
   * @return The field corresponding to the old-style database field.
   */
  public static <T extends com.inet.usersandgroups.api.Field> T getFieldForOldDbField( Field dbKey )
  {
    // Unchecked cast: the caller's T must match the actual field type, or a ClassCastException
    // occurs at the caller's assignment. An unmapped key returns null.
    return (T)dbKeyToFieldKey.get( dbKey );
  }

  /**
   * Gets the corresponding defunct old-style database field.
   *
   * @param fieldKey The field to search the equivalent database field of.
   * @return The corresponding defunct {@link Field} instance.
   */
  public static Field getOldDbFieldForNewField( com.inet.usersandgroups.api.Field<?> fieldKey )
  {
    // Returns null for fields outside HelpDesk's built-in mapping.
    return fieldKeyToDbKey.get( fieldKey );
  }

  /**
   * Gets the key suffix used in the {@link TranslationText} table to lookup the
   * translation string for the given legacy set ID.
   *
   * @param setID The old-style database field's id.
   * @return The key that can be used in the {@link TranslationText} table
   * @throws IllegalArgumentException If the setID is not valid
   */
  public static String getTranslationKeyForSetID( int setID )
  {
    Field dbKey = OLD_TRANSLATION_ID_TO_MAIN_DB_KEY.get( setID );
    if( dbKey != null )
    {
      return getTranslationKeyForOldField( dbKey );
    }
    throw new IllegalArgumentException( "Not existing setID: " + setID );
  }

  /**
   * Gets the key suffix used in the {@link TranslationText} table to lookup the
   * translation string for the given field.
   *
   * @param field The old-style database field for which to get the key.
   * @return The key that can be used in the {@link TranslationText} table or
   *         null if this field does not have a corresponding database
   *         {@code setID}.
   */
  public static String getTranslationKeyForOldField( Field field )
  {
    // A languageSetID of -1 is checked first, so fields without translations return null even if
    // they have a typed equivalent.
    if( field.getLanguageSetID() == -1 )
    {
      // Fields that have a languageSetID of -1 have no translation entries
      return null;
    }

    // Fields with a typed equivalent use the typed field's key. For ticket fields this can still
    // be null when getTicketTranslationKey has no name for them.
    com.inet.usersandgroups.api.Field<?> newKey = dbKeyToFieldKey.get( field );
    if( newKey != null )
    {
      return getTranslationKeyForNewField( newKey );
    }

    // Several fields can share a setID. In that case follow the setID back to
    // the main field registered for it and use that field's translation key.
    Field otherField = OLD_TRANSLATION_ID_TO_MAIN_DB_KEY.get( field.getLanguageSetID() );
    // The identity check ends the recursion. If the set ID has no main field, otherField is null
    // and the recursive call throws a NullPointerException.
    if( otherField != field )
    {
      return getTranslationKeyForOldField( otherField );
    }

    // Only fields that have no corresponding field at the key API but have
    // translations reach this point.
    String key;
    // Only device fields reach this switch in practice. A main field without a typed equivalent
    // and without a case here throws.
    switch( field )
    {
      case DEVICEDATA_COMPUTERNAME:
        key = "computername";
        break;
      case DEVICEDATA_COSTCENTRE:
        key = "costcenter";
        break;
      case DEVICEDATA_DEVICEFIELD1:
        key = "custom1";
        break;
      case DEVICEDATA_DEVICEFIELD2:
        key = "custom2";
        break;
      case DEVICEDATA_DEVICEFIELD3:
        key = "custom3";
        break;
      case DEVICEDATA_DEVICEFIELD4:
        key = "custom4";
        break;
      case DEVICEDATA_DEVICEFIELD5:
        key = "custom5";
        break;
      case DEVICEDATA_DEVICEFIELD6:
        key = "custom6";
        break;
      case DEVICEDATA_DEVICEFIELD7:
        key = "custom7";
        break;
      case DEVICEDATA_DEVICEFIELD8:
        key = "custom8";
        break;
      case DEVICEDATA_DEVICEFIELD9:
        key = "custom9";
        break;
      case DEVICEDATA_DISPLAYNAME:
        key = "displayname";
        break;
      case DEVICEDATA_INVOICENUMBER:
        key = "invoicenumber";
        break;
      case DEVICEDATA_LICENSEID:
        key = "licenseid";
        break;
      case DEVICEDATA_PLANTNUMBER:
        key = "plantnumber";
        break;
      case DEVICEDATA_PRICE:
        key = "price";
        break;
      case DEVICEDATA_PURCHASEDATE:
        key = "purchasedate";
        break;
      case DEVICEDATA_ROOM:
        key = "room";
        break;
      case DEVICEDATA_SERIALNUMBER:
        key = "serialnumber";
        break;
      case DEVICEDATA_TYPE:
        key = "devicetype";
        break;
      case DEVICEDATA_WARRANTY:
        key = "warranty";
        break;
      default:
        throw new IllegalArgumentException( field.name() );
    }

    String prefix;
    // Example: DEVICEDATA_PRICE yields "DF_" + "price" = "DF_price".
    if( field.name().startsWith( "TICKETDATA" ) )
    {
      prefix = TRANSLATION_PREFIX_TICKETFIELD;
    }
    else if( field.name().startsWith( "DEVICEDATA" ) )
    {
      prefix = TRANSLATION_PREFIX_DEVICEFIELD;
    }
    else
    {
      prefix = TRANSLATION_PREFIX_OTHER;
    }
    return prefix + key;
  }

  /**
   * Gets the key suffix used in the {@link TranslationText} table to lookup the
   * translation string for the given field.
   *
   * @param field The field for which to get the key.
   * @return The key that can be used in the {@link TranslationText} table.
   */
  public static String getTranslationKeyForNewField( com.inet.usersandgroups.api.Field<?> field )
  {
    // User fields are keyed by "UF_" plus their own key; for example a field with key "room" gives
    // "UF_room".
    if( field instanceof UserField )
    {
      return TRANSLATION_PREFIX_USERFIELD + field.getKey();
    }
    else if( field instanceof TicketField || field instanceof TicketAttribute )
    {
      return getTicketTranslationKey( field );
    }
    else if( field == Tickets.ATTRIBUTE_TICKET_ID )
    {
      return null; // not translatable
    }
    throw new UnsupportedOperationException( field.toString() );
  }

  /**
   * Gets the translation key for the specified field which is a ticket field or
   * ticketattribute.
   *
   * @param field The field.
   * @return The translation key.
   */
  private static String getTicketTranslationKey( com.inet.usersandgroups.api.Field<?> field )
  {
    // Comparison is by identity against the Tickets constants. Ticket fields not listed here
    // return null, meaning they have no translation key.
    String prefix = TRANSLATION_PREFIX_TICKETFIELD;
    if( field == Tickets.FIELD_PRIORITY_ID )
    {
      return prefix + "priority";
    }
    else if( field == Tickets.FIELD_CATEGORY_ID )
    {
      return prefix + "category";
    }
    else if( field == Tickets.FIELD_CUSTOM_1 )
    {
      return prefix + "custom1";
    }
    else if( field == Tickets.FIELD_CUSTOM_2 )
    {
      return prefix + "custom2";
    }
    else if( field == Tickets.FIELD_CUSTOM_3 )
    {
      return prefix + "custom3";
    }
    else if( field == Tickets.FIELD_CUSTOM_4 )
    {
      return prefix + "custom4";
    }
    else if( field == Tickets.FIELD_CUSTOM_5 )
    {
      return prefix + "custom5";
    }
    else if( field == Tickets.FIELD_CUSTOM_6 )
    {
      return prefix + "custom6";
    }
    else if( field == Tickets.FIELD_CUSTOM_7 )
    {
      return prefix + "custom7";
    }
    else if( field == Tickets.FIELD_ITIL_ID )
    {
      return prefix + "itil";
    }
    else if( field == Tickets.FIELD_CLASSIFICATION_ID )
    {
      return prefix + "classification";
    }
    else if( field == Tickets.FIELD_TARGET_TIME )
    {
      return prefix + "duetime";
    }
    else if( field == Tickets.FIELD_IDENTIFIER )
    {
      return prefix + "specialfield";
    }
    return null;
  }

}
