package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.group.SingleBitFromBitMaskGroupFieldDefinition;

/**
 * Provides a checkbox for a single bit of {@link HDUsersAndGroups#RES_FIELD_SETTINGS}.
 */
public class ResSettingsGroupFieldDefinition extends SingleBitFromBitMaskGroupFieldDefinition
{

  /**
   * Creates a new instance.
   *
   * @param groupKey
   *          the field group
   * @param prio
   *          ordering priority
   * @param bitValue
   *          representing a bit in {@link HDUsersAndGroups#RES_FIELD_SETTINGS}
   */
  public ResSettingsGroupFieldDefinition( String groupKey, int prio, int bitValue )
  {
    super( groupKey, prio, HDUsersAndGroups.RES_FIELD_SETTINGS, bitValue );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    // the message key is built from the bit value
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldDefinition.resource.resourcesettings" + bitValue );
  }

}
