package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.AllowedActionsFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.values.AllowedActionsFieldValue;
import com.inet.lib.json.Json;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This group field represents the {@link HDUsersAndGroups#GROUP_FIELD_ALLOWED_ACTIONS} field.
 */
public class AllowedActionsGroupFieldDefinition extends GroupFieldDefinition<Set<Integer>>
{
  /** field type */
  public static String FIELD_TYPE = "fieldtype_actions";

  /**
   * Creates a new instance.
   */
  public AllowedActionsGroupFieldDefinition()
  {
    super( AllowedActionsFieldPanelDefinition.FIELD_PANEL_KEY, HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS.getKey(), FIELD_TYPE, 100 );
  }

  /**
   * Returns the allowed actions of the group. Supporter actions are shown for all groups except the end user group.
   *
   * @param group the current user group.
   * @return the value.
   */
  @Override
  public AllowedActionsFieldValue getFieldValue( @Nullable UserGroupInfo group )
  {
    // With no group, nothing is checked; otherwise the stored set is passed through as returned by
    // the group, which may be null if the field was never set.
    Set<Integer> checkedActions = group == null ? Collections.emptySet() : group.getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS );
    // The end user group cannot have actions checked; a missing group (a new one being created) is
    // treated as editable.
    boolean canCheckActions = group == null || !group.getID().equals( HDUsersAndGroups.GROUPID_ENDUSER );
    // The second set is always empty here, so no action is marked by this field beyond the checked
    // ones.
    return new AllowedActionsFieldValue( checkedActions, Collections.emptySet(), canCheckActions );
  }

  /**
   * This field has no label.
   */
  @Override
  public String getLabel()
  {
    return null;
  }

  /**
   * Check if the user can use this field, this depends on the permission to manage users and groups.
   *
   * @param userGroup the user group for which this field definition should be checked
   * @return true if the user can edit and should see this field
   */
  @Override
  public boolean isAvailable( UserGroupInfo userGroup )
  {
    // Availability ignores the given group and depends only on the current user's permission to
    // manage users and groups.
    return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Integer> convertFromString( String string )
  {
    // The element type is passed separately so the JSON array is read as a set of Integer rather
    // than of generic numbers.
    return new Json().fromJson( string, Set.class, new Type[] { Integer.class } );
  }
}
