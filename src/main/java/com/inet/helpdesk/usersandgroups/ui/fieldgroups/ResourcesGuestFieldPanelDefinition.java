/*
 * Declares the resources panel for Guest user accounts at priority 210, with its name and empty
 * hint read from the helpdesk message bundle.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.user.UserAccountType;

public class ResourcesGuestFieldPanelDefinition extends FieldPanelDefinition
{
  public static String FIELD_GROUP_KEY = "user.guestsresources";

  public ResourcesGuestFieldPanelDefinition()
  {
    // Only Guest accounts get this key; the Administrator and Standard variants use their own keys
    // but the same priority and message keys.
    super( Type.user, UserAccountType.Guest.name(), FIELD_GROUP_KEY, 210 );
  }

  @Override
  public String getEmptyHint()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.user.resources.emptyHint" );
  }

  @Override
  public String getDisplayName()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.user.resources.name" );
  }
}
