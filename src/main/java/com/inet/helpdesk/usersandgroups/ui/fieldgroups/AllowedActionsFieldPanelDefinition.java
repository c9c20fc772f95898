/*
 * Declares the actions panel of the users and groups UI. It can be built for a group type at a
 * priority the caller chooses, or for a user account type at fixed priority 505.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.user.UserAccountType;

public class AllowedActionsFieldPanelDefinition extends FieldPanelDefinition
{
  /**
   * Both constructors use this one key, so user and group panels share it.
   */
  public static String FIELD_PANEL_KEY = "helpdesk.panel.actions";

  public AllowedActionsFieldPanelDefinition( GroupType groupType, int priority )
  {
    super( Type.group, groupType.getName(), FIELD_PANEL_KEY, priority, true, true );
  }

  public AllowedActionsFieldPanelDefinition( UserAccountType accountType )
  {
    super( Type.user, accountType.name(), FIELD_PANEL_KEY, 505, true, true );
  }

  @Override
  public String getEmptyHint()
  {
    // The hint is a fixed English string, while the display name is read from the message bundle.
    return "This panel cannot be empty";
  }

  @Override
  public String getDisplayName()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions.name" );
  }
}
