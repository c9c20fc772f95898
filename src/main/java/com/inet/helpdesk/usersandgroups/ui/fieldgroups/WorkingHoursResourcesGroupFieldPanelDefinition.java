/*
 * Declares the working hours panel for groups of the resource group type at priority 300, with its
 * name and empty hint read from the helpdesk message bundle.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

public class WorkingHoursResourcesGroupFieldPanelDefinition extends FieldPanelDefinition
{
  public static String FIELD_GROUP_KEY = "resource.workinghours";

  public WorkingHoursResourcesGroupFieldPanelDefinition()
  {
    // Priority 300 is the highest value among the resource group panels in this package.
    super( Type.group, HDUsersAndGroups.RESOURCE.getName(), FIELD_GROUP_KEY, 300 );
  }

  @Override
  public String getEmptyHint()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.emptyHint" );
  }

  @Override
  public String getDisplayName()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.name" );
  }

}
