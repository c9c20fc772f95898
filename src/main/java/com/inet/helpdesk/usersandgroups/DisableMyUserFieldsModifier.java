package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Map;
import java.util.Map.Entry;

/**
 * This class is a impl. of FieldValueModifier to control who can see which
 * information. But it can not prevent anyone to change any field without these rights
 */
public class DisableMyUserFieldsModifier implements FieldValueModifier
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void modifyUserFieldValues( UserAccount user, Map<String, FieldValue> values )
  {
    // No current user or no target user means no restriction is applied.
    UserAccount current = UserManager.getRecoveryEnabledInstance().getCurrentUserAccount();
    if( current == null || user == null )
    {
      return;
    }
    // The instance is discarded; only the static isOptionSet calls below are used.
    new ServerOptions();
    // Option 32768: non-managers looking at another user's account get every field disabled, and
    // the later rule is skipped.
    if( !HDUsersAndGroups.isUserManager( current ) && !current.getID().equals( user.getID() )
        && ServerOptions.isOptionSet( 32768 ) )
    {
      // hide all data of other user (and enabled the option)
      for( Entry<String, FieldValue> e : values.entrySet() )
      {
        e.getValue().setEnabled( false );
      }
      return;
    }
    // Option 64 disables all fields for users who are neither dispatcher nor resource member,
    // including on their own account.
    if( !HDUsersAndGroups.isDispatcher( current ) && !HDUsersAndGroups.isResourceMember( current ) )
    {
      if( ServerOptions.isOptionSet( 64 ) )
      {
        // disable all editing (and enabled the option)
        for( Entry<String, FieldValue> e : values.entrySet() )
        {
          e.getValue().setEnabled( false );
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void modifyGroupFieldValues( UserGroupInfo group, Map<String, FieldValue> values )
  {
    // unused in HD
  }

}
