/*
 * Declares the general panel for groups of the resource group type at priority 100, with its name
 * and empty hint read from the helpdesk message bundle.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;

public class GeneralResourcesGroupFieldPanelDefinition extends FieldPanelDefinition
{

  public static final String FIELD_PANEL_KEY = "resource.general";
    
  public GeneralResourcesGroupFieldPanelDefinition()
  {
    // The other resource group panels in this package use priorities 190, 200, 225 and 300.
    super( Type.group, HDUsersAndGroups.RESOURCE.getName(), FIELD_PANEL_KEY, 100 );
  }

  @Override
  public String getEmptyHint()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.general.emptyHint" );
  }

  @Override
  public String getDisplayName()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.general.name" );
  }
}
