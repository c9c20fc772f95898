/*
 * Builds the user-editor value for a user's allowed actions by combining the action ids stored
 * directly on the account with the ids inherited from the account's groups, and it flags whether
 * supporter actions are shown. Edited values come back as JSON and are parsed into a set of action
 * ids by convertFromString. Whether the field is shown depends only on the caller's
 * users-and-groups manager permission.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.AllowedActionsFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.AllowedActionsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.values.AllowedActionsFieldValue;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * {@link UserFieldDefinition} for {@link HDUsersAndGroups#FIELD_ALLOWED_ACTIONS}.
 *
 */
public class AllowedActionsUserFieldDefinition extends UserFieldDefinition<Set<Integer>> {

  /**
   * Default constructor.
   */
  public AllowedActionsUserFieldDefinition() {
    // Registers the field in the allowed-actions panel under the allowed-actions key, reusing the
    // group field's type, with priority 100.
    super( AllowedActionsFieldPanelDefinition.FIELD_PANEL_KEY, HDUsersAndGroups.FIELD_ALLOWED_ACTIONS.getKey(),
           AllowedActionsGroupFieldDefinition.FIELD_TYPE, 100 );
  }

  @SuppressWarnings("unchecked")
  @Override
  public AllowedActionsFieldValue getFieldValue(final UserAccount userAccount) {
    // Copying into a TreeSet keeps the account's own action ids in ascending order; with no
    // account the own set is empty.
    Set<Integer> value = userAccount == null ? Collections.emptySet()
        : new TreeSet<>( (Collection<Integer>)userAccount.getValue( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS ) );
    Set<Integer> inheritActions = new HashSet<>();
    if( userAccount != null ) {
      // Each group of the account adds to the inherited set, and ids granted by several groups
      // collapse into one entry in the HashSet.
      UserGroupManager ugman = UserGroupManager.getRecoveryEnabledInstance();
      Set<UserGroupInfo> groupsForUser = ugman.getGroupsForUser( userAccount.getID() );
      for( UserGroupInfo userGroupInfo : groupsForUser ) {
        // Membership in an admin-type group grants every action ActionManager returns, regardless
        // of what that group stores.
        if( userGroupInfo.getType() != null && userGroupInfo.getType().equals( UsersAndGroups.GROUPTYPE_ADMIN ) ) {
          inheritActions.addAll( ActionManager.getInstance().getAll( true ).stream().map( FieldVO::getId )
                                              .collect( Collectors.toSet() ) );
        } else {
          inheritActions.addAll( (Set<Integer>)userGroupInfo.getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS ));
        }
      }
    }
    // With no account, supporter actions are shown too; otherwise only when the account is a
    // supporter.
    boolean showSupporterActions = userAccount == null || HDUsersAndGroups.isSupporter( userAccount );
    return new AllowedActionsFieldValue( value, inheritActions, showSupporterActions );
  }

  @Override
  public String getLabel() {
    return null;
  }

  @Override
  public boolean isAvailable(final UserAccount userAccount) {
    // The account argument is not used; access depends only on the permission of the current user.
    return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
  }

  @SuppressWarnings("unchecked")
  @Override
  public Set<Integer> convertFromString(final String value) {
    // Parses a JSON array such as [3,5] into a set of Integer action ids.
    return (Set<Integer>)new Json().fromJson( value, Set.class, new Type[]{ Integer.class } );
  }
}
