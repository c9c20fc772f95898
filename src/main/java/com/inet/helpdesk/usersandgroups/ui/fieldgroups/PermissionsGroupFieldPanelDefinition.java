/*
 * Declares the permissions panel for groups, given a group type and one of three panel keys, for
 * supporters, resources or end users, at priority 200. Its texts come from the shared
 * users-and-groups bundle, it is available only while system permissions are enabled, and it
 * supplies a help key.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

public class PermissionsGroupFieldPanelDefinition extends FieldPanelDefinition
{

  public static String FIELD_PANEL_KEY_SUPPORTERS = "supporters.permissions";

  public static String FIELD_PANEL_KEY_RESOURCES = "resource.permissions";
  
  public static String FIELD_PANEL_KEY_ENDUSERS = "endusers.permissions";

  public PermissionsGroupFieldPanelDefinition( GroupType groupType, String fieldPanelKey )
  {
    // The caller chooses the key, and the constructor does not check it against the group type.
    super( Type.group, groupType.getName(), fieldPanelKey, 200 );
  }

  @Override
  public String getEmptyHint()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.permissions.emptyHint" );
  }

  @Override
  public String getDisplayName()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.permissions.name" );
  }

  @Override
  public boolean isAvailable()
  {
    // Availability is checked on every call, so switching system permissions on or off takes
    // effect without a new instance.
    return SystemPermissionChecker.isSystemPermissionsEnabled();
  }

  @Override
  public String getHelpKey()
  {
    return "permissions";
  }
  
}
