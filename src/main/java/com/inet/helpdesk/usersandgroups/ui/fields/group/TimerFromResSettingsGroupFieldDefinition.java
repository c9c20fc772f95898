/*
 * Shows the timer part of the resource settings bitmask as a single select. The options are the
 * bit values listed in getTimerBitValuesToDisplayNames. getValue reports the highest timer bit
 * that is set. save clears that bit and adds the selected one, and leaves every other bit of the
 * mask as it was. save casts and adds the value, so validate has to accept it first.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.SelectFieldDefinitionUtils;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides a select which shows the current active timer of the {@link HDUsersAndGroups#RES_FIELD_SETTINGS}.
 */
public class TimerFromResSettingsGroupFieldDefinition extends SelectGroupFieldDefinition<Integer>
{
  private static final ResourceFieldSettings FIELD = HDUsersAndGroups.RES_FIELD_SETTINGS;

  /**
   * Creates a new instance.
   *
   * @param groupKey the field group
   * @param prio ordering priority
   */
  public TimerFromResSettingsGroupFieldDefinition( String groupKey, int prio )
  {
    // The "Timer" suffix keeps this key apart from other definitions of the same settings field.
    super( groupKey, FIELD.getKey() + "Timer", prio );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SelectOption getValue( UserGroupInfo group )
  {
    Integer bitMask = null;
    if( group != null )
    {
      bitMask = group.getValue( FIELD );
    }
    if( bitMask == null )
    {
      bitMask = 0;
    }
    // Checking in descending order makes the highest set timer bit win. Example: timer bits 2 and
    // 4 with mask 6 give 4.
    List<Integer> allRelevantBitValues = new ArrayList<>( FIELD.getTimerBitValuesToDisplayNames().keySet() );
    Collections.sort( allRelevantBitValues, Collections.reverseOrder() );
    // Stays 0 when no timer bit is set, and its display name is then looked up for key 0 like any
    // other key.
    Integer relevantBitValue = 0;
    for( int bitValue : allRelevantBitValues )
    {
      if( isSet( bitMask, bitValue ) )
      {
        relevantBitValue = bitValue;
        break;
      }
    }
    return new SelectOption( relevantBitValue.toString(), FIELD.getTimerBitValuesToDisplayNames().get( relevantBitValue ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SelectOptionResult getOptions( UserGroupInfo group, String term, int current, int paging )
  {
    return SelectFieldDefinitionUtils.getOptions( term, current, paging, FIELD.getTimerBitValuesToDisplayNames() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Integer convertFromString( String groupKey )
  {
    if( !StringFunctions.isEmpty( groupKey ) )
    {
      // An empty or non-numeric option value falls through to 0.
      SelectOption timerKeyOption = new Json().fromJson( groupKey, SelectOption.class );
      try
      {
        return Integer.parseInt( timerKeyOption.getValue() );
      }
      catch( NumberFormatException e )
      {
        // Do nothing
      }
    }
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldDefinition.resource.resourcesettingstimer" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Object value ) throws ClientMessageException
  {
    Integer bitValue = (Integer)value;
    // Only the bit values that the timer map knows are accepted.
    if( !FIELD.getTimerBitValuesToDisplayNames().containsKey( bitValue ) )
    {
      throw new ClientMessageException( "Unknown option of resource timer settings: " + bitValue );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void save( UserGroupInfo group, UserGroupUpdateData userGroupUpdateData, Object value )
  {
    Integer bitValueOfSelectedOption = (Integer)value;
    MutableUserGroupData userGroupData = userGroupUpdateData.getUserGroupData();
    // A pending change wins over the stored value, and the field default comes last. This lets
    // several definitions that edit this bitmask in one update build on each other.
    Integer bitmask = userGroupData.get( FIELD );
    if( bitmask == null && group != null )
    {
      bitmask = group.getValue( FIELD );
    }
    if( bitmask == null )
    {
      bitmask = FIELD.getDefaultValue();
    }
    // The bitmask could have set the bit of the currently selected timer. We have to remove the bit of the currently selected option in the bitmask.
    List<Integer> allRelevantBitValues = new ArrayList<>( FIELD.getTimerBitValuesToDisplayNames().keySet() );
    Collections.sort( allRelevantBitValues, Collections.reverseOrder() );
    // Only the highest set timer bit is removed. Example: mask 5 (4+1), timer bit 4 set, selection
    // 2 gives 5-4=1, then 1+2=3.
    for( int bitValue : allRelevantBitValues )
    {
      if( isSet( bitmask, bitValue ) )
      {
        bitmask -= bitValue;
        break;
      }
    }
    // Now, we know that no bit of a timerOption is set and can set the bitmask of the new selected option
    bitmask += bitValueOfSelectedOption;
    userGroupData.put( FIELD, bitmask );
  }

  /**
   * The check needs all bits of expectedBitValue, so a multi-bit value counts as set only if every
   * bit is set.
   */
  private boolean isSet( int valueToCheck, int expectedBitValue )
  {
    return (valueToCheck & expectedBitValue) == expectedBitValue;
  }

}
