/*
 * Offers the user's supervisable group as a select field in the user master data panel, where a
 * field option id controls whether the field is hidden or read only. getValue resolves the current
 * group id from the account, then the field default, then 0, and labels it from the field's search
 * tag map. getOptions pages and filters all group display names loaded through
 * UserGroupDataAccess. convertFromString parses the submitted JSON option back into the integer
 * id, and both option flags apply to every user, supporters included.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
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

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link SelectFieldDefinition} implementation for the standard field {@link HDUsersAndGroups#FIELD_GROUP_ID}. This
 * implementation reads the available options by calling {@link UserGroupDataAccess#getAllDisplayNames(boolean)}.
 *
 */
public class SupervisableGroupUserFieldDefinition extends SelectUserFieldDefinition<Integer> {

  /**
   * Field option id passed to HDUsersAndGroups.isFieldOptionSet to test the hidden flag 32 and the
   * read-only flag 4.
   */
  private final int settingId;

  /**
   * Creates an instance of {@link SupervisableGroupUserFieldDefinition}
   *
   * @param prio
   *          to use
   * @param settingId
   *          field option id
   */
  public SupervisableGroupUserFieldDefinition( int prio, int settingId ) {
    super( "user.masterdata", HDUsersAndGroups.FIELD_GROUP_ID.getKey(), prio );
    this.settingId = settingId;
  }

  @Override
  public SelectOption getValue( UserAccount userAccount ) {
    Integer value = null;
    if( userAccount != null ) {
      value = (Integer)userAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
    }
    if( value == null ) {
      // Fallback order is the stored group id, then the field default, then 0, so value is
      // non-null before toString.
      value = (Integer)HDUsersAndGroups.FIELD_GROUP_ID.getDefaultValue();
    }
    if( value == null ) {
      value = 0;
    }
    Map<Integer, String> supervisableGroups = HDUsersAndGroups.FIELD_GROUP_ID.getSearchTag().getMapData();
    // An id missing from the search tag map produces an option with a null display name.
    return new SelectOption( value.toString(), supervisableGroups.get( value ) );
  }

  @Override
  public SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int currentSize, int chunkSize ) {
    UserGroupDataAccess userGroupDataAccess = (UserGroupDataAccess)ServerPluginManager.getInstance()
            .getSingleInstance( UserGroupDataAccess.class );
    Map<Integer, String> supervisableGroups;
    try {
      // An IOException yields an empty map, so the list is empty instead of failing.
      supervisableGroups = userGroupDataAccess.getAllDisplayNames( true );
    } catch( IOException e ) {
      supervisableGroups = new HashMap<>();
    }
    return SelectFieldDefinitionUtils.getOptions( searchTerm, currentSize, chunkSize, supervisableGroups );
  }

  @Override
  public Integer convertFromString( String value ) {
    if( !StringFunctions.isEmpty( value ) ) {
      SelectOption sf = (SelectOption)new Json().fromJson( value, SelectOption.class );
      try {
        // For example, "5" yields 5, while a non-numeric value throws NumberFormatException and
        // the method returns 0; empty input also returns 0.
        return Integer.valueOf( sf.getValue() );
      } catch( NumberFormatException e ) {
        // value was invalid, use default
      }
    }
    return 0;
  }

  @Override
  public String getLabel() {
    return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_GROUP_ID );
  }

  /**
   * There is no supporter exemption: when flag 32 is set, the field is hidden from everyone.
   */
  @Override
  public boolean isAvailable( UserAccount userAccount ) {
    // option flag 32: field is hidden
    return !HDUsersAndGroups.isFieldOptionSet( settingId, 32 );
  }

  @Override
  public SelectFieldValue getFieldValue( UserAccount userAccount ) {
    SelectFieldValue result = super.getFieldValue( userAccount );
    // option flag 4: field is read only
    if( HDUsersAndGroups.isFieldOptionSet( settingId, 4 ) ) {
      // Flag 4 disables editing for every user, including supporters.
      result.setEnabled( false );
    }
    return result;
  }

}
