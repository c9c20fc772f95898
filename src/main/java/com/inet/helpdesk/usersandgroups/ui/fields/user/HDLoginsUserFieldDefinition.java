package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.usersandgroups.api.ui.fields.user.LoginsUserFieldDefinition;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

/**
 * User Field definition
 */
public class HDLoginsUserFieldDefinition extends LoginsUserFieldDefinition {

  /**
   * Construct a field definition with the given parameter.
   *
   * @param groupKey key of the group where field should be shown
   * @param fieldKey key of the field
   * @param prio priority on which the field should be rendered
   */
  public HDLoginsUserFieldDefinition( String groupKey, String fieldKey, int prio ) {
    super( groupKey, fieldKey, prio );
  }

  @Override
  protected boolean isDeletable( List<LoginSettings> loginSettings, LoginSettings login, UserAccount userAccount ) {
    if( !"system".equals( login.getLoginSource() ) ) {
      return super.isDeletable( loginSettings, login, userAccount );
    }

    // from here, we are a System login
    // the first system login may only be deleted if the account was not imported by an automated data import;
    // for the 2nd, 3rd, etc. System login the default rules apply
    int countOfPreviousSystemLogins = 0;
    // Counts system logins that come before this one in list order; the loop stops at the first
    // entry equal to the login.
    for( LoginSettings ls : loginSettings ) {
      if( ls.equals( login ) ) {
        break;
      }
      if( "system".equals( ls.getLoginSource() ) ) {
        countOfPreviousSystemLogins++;
      }
    }

    // Any earlier system login means this is not the first one, so the default rules decide.
    if( countOfPreviousSystemLogins > 0 ) {
      return super.isDeletable( loginSettings, login, userAccount );
    }

    // The first system login stays deletable unless the account comes from an automated import.
    return !ImportedHintUserFieldDefinition.isFromAutomatedImport( userAccount );
  }

}
