package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A {@link UserFieldDefinition} based on {@link StringUserFieldDefinition} using the options of
 * HD fields to control availability and readonly state.
 */
public abstract class HDOptionStringUserFieldDefinition extends StringUserFieldDefinition {

  private final int settingId;

  /**
   * Construct a field definition with the given parameter.
   *
   * @param groupKey key of the group where field should be shown
   * @param fieldKey key of the field
   * @param prio priority on which the field should be rendered
   * @param settingId field option id
   */
  public HDOptionStringUserFieldDefinition( String groupKey, String fieldKey, int prio, int settingId ) {
    super( groupKey, fieldKey, prio );
    this.settingId = settingId;
  }

  /**
   * Construct a field definition with the given parameter.
   *
   * @param fieldPanelKey key of the field panel in which the field is shown
   * @param key key of the field
   * @param fieldtypeMultiline field type as multiline text
   * @param prio priority on which the field should be rendered
   * @param settingId field option id
   */
  public HDOptionStringUserFieldDefinition( String fieldPanelKey,
                                            String key,
                                            String fieldtypeMultiline,
                                            int prio,
                                            int settingId ) {
    super( fieldPanelKey, key, fieldtypeMultiline, prio );
    this.settingId = settingId;
  }

  @Override
  public boolean isAvailable( UserAccount userAccount ) {
    // Supporters always see the field, whatever the option flags say.
    if( HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) ) {
      return true;
    }
    // option flag 32: field is hidden
    return !HDUsersAndGroups.isFieldOptionSet( settingId, 32 );
  }

  @Override
  public FieldValue getFieldValue( UserAccount userAccount ) {
    // Only non-supporters get the read-only state; supporters can still edit a field flagged 4.
    FieldValue result = super.getFieldValue( userAccount );
    // option flag 4: field is read only
    if( !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) && HDUsersAndGroups.isFieldOptionSet( settingId, 4 ) ) {
      result.setEnabled( false );
    }
    return result;
  }
}
