/*
 * Declares the notification settings panel for groups of the resource group type at priority 225,
 * with its name and empty hint read from the helpdesk message bundle.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

public class NotificationSettingsResourcesGroupFieldPanelDefinition extends FieldPanelDefinition
{

  public static final String FIELD_PANEL_KEY = "resource.notificationsettings";
    
  public NotificationSettingsResourcesGroupFieldPanelDefinition()
  {
    // The group type comes from the resource constant, as in the other resource panels of this
    // package.
    super( Type.group, HDUsersAndGroups.RESOURCE.getName(), FIELD_PANEL_KEY, 225 );
  }

  @Override
  public String getEmptyHint()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.notificationsettings.emptyHint" );
  }

  @Override
  public String getDisplayName()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.notificationsettings.name" );
  }
  
}
