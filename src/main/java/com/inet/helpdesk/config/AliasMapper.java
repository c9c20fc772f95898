/*
 * Resolves legacy field keys, plain or qualified as "prefix.name" and in any case, to a lowercase
 * alias, then resolves aliases to Field constants or to the seven custom ticket fields.
 * getAliasForFieldKey is the shared first step: getFieldForAlias and getCustomTicketFieldForKey
 * call it before their map lookups, so they accept either a legacy key or an alias.
 * getReverseMappingForCustomFields goes back from a custom alias to its "auftragfrei" key.
 */
package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Field;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps legacy field names to aliases, so that the correct field can be found by just using a key.
 */
public class AliasMapper {


  /**
   * Two legacy families ("auftragfrei" and "bunfeld") share the same "auftrag" aliases; the
   * identity entries for zimmer, kostenstelle and abteilung let those names also be found in their
   * prefixed or mixed-case forms.
   */
  private static final HashMap<String, String> FIELD_TO_ALIAS_NAMES = new HashMap<String, String>() {{
    put( "auftragfrei1", "auftrag1" );
    put( "auftragfrei2", "auftrag2" );
    put( "auftragfrei3", "auftrag3" );
    put( "auftragfrei4", "auftrag4" );
    put( "auftragfrei5", "auftrag5" );
    put( "auftragfrei6", "auftrag6" );
    put( "auftragfrei7", "auftrag7" );

    put( "bunfeld1", "auftrag1" );
    put( "bunfeld2", "auftrag2" );
    put( "bunfeld3", "auftrag3" );
    put( "bunfeld4", "auftrag4" );
    put( "bunfeld5", "auftrag5" );
    put( "bunfeld6", "auftrag6" );
    put( "bunfeld7", "auftrag7" );

    put( "spezfeld", "kennung" );

    put( "frei1", "benutzer1" );
    put( "frei2", "benutzer2" );
    put( "frei3", "benutzer3" );
    put( "frei4", "benutzer4" );
    put( "frei5", "benutzer5" );
    put( "frei6", "benutzer6" );

    put( "gerfeld1", "geraet1" );
    put( "gerfeld2", "geraet2" );
    put( "gerfeld3", "geraet3" );
    put( "gerfeld4", "geraet4" );
    put( "gerfeld5", "geraet5" );
    put( "gerfeld6", "geraet6" );
    put( "gerfeld7", "geraet7" );
    put( "gerfeld8", "geraet8" );
    put( "gerfeld9", "geraet9" );

    put( "zimmer", "zimmer" );
    put( "kostenstelle", "kostenstelle" );
    put( "abteilung", "abteilung" );
  }};

  /**
   * Keys are the alias values produced by FIELD_TO_ALIAS_NAMES; an alias is looked up exactly, so
   * it must be lowercase.
   */
  private static final HashMap<String, Field> ALIAS_TO_FIELD = new HashMap<String, Field>() {{
    put( "auftrag1", Field.TICKETDATA_TICKETFIELD1 );
    put( "auftrag2", Field.TICKETDATA_TICKETFIELD2 );
    put( "auftrag3", Field.TICKETDATA_TICKETFIELD3 );
    put( "auftrag4", Field.TICKETDATA_TICKETFIELD4 );
    put( "auftrag5", Field.TICKETDATA_TICKETFIELD5 );
    put( "auftrag6", Field.TICKETDATA_TICKETFIELD6 );
    put( "auftrag7", Field.TICKETDATA_TICKETFIELD7 );

    put( "kennung", Field.TICKETDATA_SPECIALFIELD );
    put( "benutzer1", Field.USERDATA_USERFIELD1 );
    put( "benutzer2", Field.USERDATA_USERFIELD2 );
    put( "benutzer3", Field.USERDATA_USERFIELD3 );
    put( "benutzer4", Field.USERDATA_USERFIELD4 );
    put( "benutzer5", Field.USERDATA_USERFIELD5 );
    put( "benutzer6", Field.USERDATA_USERFIELD6 );

    put( "abteilung", Field.USERDATA_DEPARTMENT );
    put( "zimmer", Field.USERDATA_ROOM );
    put( "kostenstelle", Field.USERDATA_COSTCENTRE );

    put( "geraet1", Field.DEVICEDATA_DEVICEFIELD1 );
    put( "geraet2", Field.DEVICEDATA_DEVICEFIELD2 );
    put( "geraet3", Field.DEVICEDATA_DEVICEFIELD3 );
    put( "geraet4", Field.DEVICEDATA_DEVICEFIELD4 );
    put( "geraet5", Field.DEVICEDATA_DEVICEFIELD5 );
    put( "geraet6", Field.DEVICEDATA_DEVICEFIELD6 );
    put( "geraet7", Field.DEVICEDATA_DEVICEFIELD7 );
    put( "geraet8", Field.DEVICEDATA_DEVICEFIELD8 );
    put( "geraet9", Field.DEVICEDATA_DEVICEFIELD9 );
  }};

  /**
   * only the ticket fields are relevant for custom fields.
   */
  private static final HashMap<String, TicketField<String>> CUSTOM_FIELDS_TO_TICKET_FIELD = new HashMap<String, TicketField<String>>() {{
    put( "auftrag1", Tickets.FIELD_CUSTOM_1 );
    put( "auftrag2", Tickets.FIELD_CUSTOM_2 );
    put( "auftrag3", Tickets.FIELD_CUSTOM_3 );
    put( "auftrag4", Tickets.FIELD_CUSTOM_4 );
    put( "auftrag5", Tickets.FIELD_CUSTOM_5 );
    put( "auftrag6", Tickets.FIELD_CUSTOM_6 );
    put( "auftrag7", Tickets.FIELD_CUSTOM_7 );
  }};

  /**
   * Only the "auftragfrei" names are restored; "bunfeld" keys share the same aliases but are never
   * returned.
   */
  private static final Map<String, String> CUSTOM_ALIANS_TO_FIELD_KEY = new HashMap<String, String>() {{
    put( "auftrag1", "auftragfrei1" );
    put( "auftrag2", "auftragfrei2" );
    put( "auftrag3", "auftragfrei3" );
    put( "auftrag4", "auftragfrei4" );
    put( "auftrag5", "auftragfrei5" );
    put( "auftrag6", "auftragfrei6" );
    put( "auftrag7", "auftragfrei7" );
  }};

  /**
   * For example "BUNFELD3" becomes "auftrag3" and gives Tickets.FIELD_CUSTOM_3, while "frei1"
   * becomes "benutzer1" and gives null, since only ticket fields are mapped.
   */
  public static TicketField<String> getCustomTicketFieldForKey(String fieldName){
    fieldName = getAliasForFieldKey(fieldName);
    return CUSTOM_FIELDS_TO_TICKET_FIELD.get(fieldName);
  }

  /**
   * Get the new alias for our old field name.
   *
   * @param fieldName The field name that houses our field
   * @return the alias of the field
   */
  public static String getAliasForFieldKey( String fieldName ) {
    // Null and empty names are returned unchanged.
    if( fieldName == null || fieldName.length() <= 0 ) {
      return fieldName;
    }
    String normalizedName = fieldName.toLowerCase();
    // even if the field name is fully qualified we will still want the alias
    int index = normalizedName.indexOf( '.' );
    // Only text after a dot at position 1 or later is dropped, so "ticket.AuftragFrei2" becomes
    // "auftragfrei2" and then "auftrag2", while ".zimmer" is looked up as is.
    if( index > 0 ) {
      normalizedName = normalizedName.substring( index + 1 );
    }
    // An unknown name returns the caller's original string, not the lowercased or shortened form.
    return FIELD_TO_ALIAS_NAMES.getOrDefault( normalizedName, fieldName );
  }

  /**
   * For example "auftrag4" gives "auftragfrei4", and any other alias such as "benutzer1" is
   * returned unchanged.
   */
  public static String getReverseMappingForCustomFields(String alias){
    return CUSTOM_ALIANS_TO_FIELD_KEY.getOrDefault(alias, alias);
  }


  /**
   * Works for aliases too, since an alias is not a legacy key and passes through unchanged;
   * "Auftrag1" in mixed case is not lowercased on that path and gives null.
   */
  public static Field getFieldForAlias(String alias){
    alias = getAliasForFieldKey(alias);
    return ALIAS_TO_FIELD.get(alias);
  }
}
