/*
 * Declares the members panel for groups of the resource group type at priority 190, with its name
 * and empty hint read from the helpdesk message bundle.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

public class MembersResourcesGroupFieldPanelDefinition extends FieldPanelDefinition
{
  public static final String FIELD_PANEL_KEY = "resource.members";

  /**
   * The group type is fixed to resources, and the constructor passes its name to the base class.
   */
  private static final GroupType FIELD_GROUP_TYPE = HDUsersAndGroups.RESOURCE;

  public MembersResourcesGroupFieldPanelDefinition()
  {
    super( Type.group, FIELD_GROUP_TYPE.getName(), FIELD_PANEL_KEY, 190 );
  }

  @Override
  public String getEmptyHint()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.members.emptyHint" );
  }

  @Override
  public String getDisplayName()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.members.name" );
  }
}
