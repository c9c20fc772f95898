/*
 * Lets a group pick another resource group as its escalation target and stores that target's
 * integer resource ID in the given field. getValue turns the stored ID back into a group for
 * display, and marks inactive groups as deleted. getOptions offers every resource group except the
 * edited one, keyed by resource ID. convertFromString reads the chosen JSON select option back
 * into that ID.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.SelectFieldDefinitionUtils;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Definition of an escalation field.
 */
public class EscalationGroupFieldDefinition extends SelectGroupFieldDefinition<Integer>
{
  /**
   * Field that holds the target's resource ID; its key also builds the label's message key.
   */
  private UserGroupField<Integer> groupField;

  /**
   * Create a new instance of this field.
   *
   * @param groupKey                     key of the group
   * @param escalationField the field for the escalation target
   * @param prio                         priority of the group field
   */
  public EscalationGroupFieldDefinition( String groupKey, UserGroupField<Integer> escalationField, int prio )
  {
    super( groupKey, escalationField.getKey(), prio );
    this.groupField = escalationField;
  }

  @Override
  public SelectOption getValue( UserGroupInfo group )
  {
    String value = "";
    String displayKey = "";
    if( group != null )
    {
      Integer pID = group.getValue( groupField );
      if( pID != null )
      {
        // The lookup goes by resource ID, not GUID. If it finds no group, value and display name
        // both stay empty.
        UserGroupInfo userGroupInfo = ((HelpDeskUserGroupManager)UserGroupManager.getRecoveryEnabledInstance()).getUserGroupInfoForResourceId( pID );
        if( userGroupInfo != null )
        {
          value = pID.toString();
          displayKey = userGroupInfo.getDisplayName();
          // An inactive target is still shown, but with the localized "deleted" suffix appended to
          // its name.
          if( !userGroupInfo.isActive() )
          {
            // add information about deleted state
            displayKey = displayKey + " (" + HelpDeskUserManager.MSG.getMsg( "deleted" ) + ")";
          }
        }
      }
    }
    // The empty option is returned when the group is null, has no stored ID, or the ID resolves to
    // no group.
    return new SelectOption( value, displayKey );
  }

  @Override
  public SelectOptionResult getOptions( UserGroupInfo group, String term, int current, int paging )
  {
    GUID guid = group == null ? null : group.getID();
    Map<String, String> valueToName = new HashMap<>();
    // The empty entry lets the user clear the escalation target.
    valueToName.put( "", "" );
    UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
    Set<UserGroupInfo> allGroups = userGroupManager.getAllGroups();

    for( UserGroupInfo ugi : allGroups )
    {
      // Skips non-resource groups and the edited group itself, so a group cannot escalate to
      // itself. For a null group the guid is null and nothing is skipped.
      if( ugi.getType() == HDUsersAndGroups.RESOURCE && !ugi.getID().equals( guid ) )
      {
        // The key is the resource ID as text, which is the form that convertFromString parses
        // back.
        String id = String.valueOf( ugi.getValue( HDUsersAndGroups.RES_FIELD_ID ) );
        valueToName.put( id, userGroupManager.getFullDisplayName( ugi ) );
      }
    }

    return SelectFieldDefinitionUtils.getOptions( term, current, paging, valueToName );
  }

  @Override
  public Integer convertFromString( String groupKey )
  {
    // Empty input means no target. A non-numeric option value, such as the "" of the empty entry,
    // throws NumberFormatException and also yields null.
    if( !StringFunctions.isEmpty( groupKey ) )
    {
      SelectOption escalationKeyOption = new Json().fromJson( groupKey, SelectOption.class );
      try
      {
        return Integer.parseInt( escalationKeyOption.getValue() );
      }
      catch( NumberFormatException e )
      {
        return null;
      }
    }
    return null;
  }

  @Override
  public String getLabel()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "field." + groupField.getKey() );
  }

}
