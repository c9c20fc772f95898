/*
 * Declares a lump-sum panel for user accounts of whichever account type the caller passes, at
 * priority 110, with its name and empty hint read from the helpdesk message bundle.
 */
package com.inet.helpdesk.usersandgroups.ui.fieldgroups;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.user.UserAccountType;

public class LumpSumUserFieldPanelDefinition extends FieldPanelDefinition
{
  public static String FIELD_PANEL_KEY = "user.lumpsum";

  public LumpSumUserFieldPanelDefinition( UserAccountType userAccountType )
  {
    // One instance covers one account type, chosen by the enum constant's name, so several types
    // need several instances.
    super( Type.user, userAccountType.name(), FIELD_PANEL_KEY, 110 );
  }

  @Override
  public String getEmptyHint()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.user.lumpsum.emptyHint" );
  }

  @Override
  public String getDisplayName()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.user.lumpsum.name" );
  }
}
