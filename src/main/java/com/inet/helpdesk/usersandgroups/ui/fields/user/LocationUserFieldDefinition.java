/*
 * Offers a user's location as a select field in the user master data panel, where a field option
 * id controls whether the field is hidden or read only. getValue resolves the current selection
 * from the account, then the field default, then 0, and takes its label from the field's search
 * tag map. getOptions pages and filters the full location list loaded through LocationDataAccess.
 * convertFromString turns a submitted JSON option back into the integer id, and supporters bypass
 * both option flags.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.helpdesk.shared.communication.LocationDataAccess;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.SelectFieldDefinitionUtils;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link SelectFieldDefinition} implementation for the standard field {@link HDUsersAndGroups#FIELD_LOCATION_ID}. This
 * implementation reads the available options by calling {@link LocationDataAccess#getAllDisplayNames(boolean)}.
 *
 */
public class LocationUserFieldDefinition extends SelectUserFieldDefinition<Integer> {

  /**
   * Field option id passed to HDUsersAndGroups.isFieldOptionSet to test the hidden flag 32 and the
   * read-only flag 4.
   */
  private final int settingId;

  /**
   * Creates an instance of {@link LocationUserFieldDefinition}.
   *
   * @param prio
   *          value of the priority, that should be used.
   * @param settingId
   *          field option id
   */
  public LocationUserFieldDefinition( int prio, int settingId ) {
    super( "user.masterdata", HDUsersAndGroups.FIELD_LOCATION_ID.getKey(), prio );
    this.settingId = settingId;
  }

  @Override
  public SelectOption getValue( UserAccount userAccount ) {
    Integer value = null;
    if( userAccount != null ) {
      value = (Integer)userAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
    }
    // Fallback order is the account's stored id, then the field default, then 0, so value is never
    // null when toString is called.
    if( value == null ) {
      value = (Integer)HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
    }
    if( value == null ) {
      value = 0;
    }
    Map<Integer, String> locations = HDUsersAndGroups.FIELD_LOCATION_ID.getSearchTag().getMapData();
    // If the id has no entry in the search tag map, the option gets a null display name.
    return new SelectOption( value.toString(), locations.get( value ) );
  }

  @Override
  public SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int currentSize, int chunkSize ) {
    LocationDataAccess locationDataAccess = (LocationDataAccess)ServerPluginManager.getInstance()
            .getSingleInstance( LocationDataAccess.class );
    Map<Integer, String> locations;
    try {
      // An IOException leaves an empty map, so the list shows no options instead of the request
      // failing.
      locations = locationDataAccess.getAllDisplayNames( true );
    } catch( IOException e ) {
      locations = new HashMap<>();
    }
    return SelectFieldDefinitionUtils.getOptions( searchTerm, currentSize, chunkSize, locations );
  }

  @Override
  public Integer convertFromString( String value ) {
    if( !StringFunctions.isEmpty( value ) ) {
      SelectOption sf = (SelectOption)new Json().fromJson( value, SelectOption.class );
      try {
        // For example, a submitted value "12" yields 12, while "abc" throws NumberFormatException
        // and falls through to 0; empty input also yields 0.
        return Integer.valueOf( sf.getValue() );
      } catch( NumberFormatException e ) {
        // value was invalid, use default
      }
    }
    return 0;
  }

  @Override
  public String getLabel() {
    return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_LOCATION_ID );
  }

  @Override
  public boolean isAvailable( UserAccount userAccount ) {
    // The supporter test checks the logged-in user, not the account being edited, so supporters
    // see the field even when flag 32 hides it from others.
    if( HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) ) {
      return true;
    }
    // option flag 32: field is hidden
    return !HDUsersAndGroups.isFieldOptionSet( settingId, 32 );
  }

  @Override
  public SelectFieldValue getFieldValue( UserAccount userAccount ) {
    SelectFieldValue result = super.getFieldValue( userAccount );
    // option flag 4: field is read only
    if( !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) && HDUsersAndGroups.isFieldOptionSet( settingId, 4 ) ) {
      // The base value is built first; it is disabled only for non-supporters and only when flag 4
      // is set.
      result.setEnabled( false );
    }
    return result;
  }

}
