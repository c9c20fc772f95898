package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.group.SingleBitFromBitMaskGroupFieldDefinition;

/**
 * Provides a checkbox for a single bit of {@link HDUsersAndGroups#RES_FIELD_NOTIF_SETTINGS}.
 */
public class ResNotificationSettingsGroupFieldDefinition extends SingleBitFromBitMaskGroupFieldDefinition
{

  /**
   * Creates a new instance.
   *
   * @param groupKey
   *          the field group
   * @param prio
   *          ordering priority
   * @param bitValue
   *          representing a bit in {@link HDUsersAndGroups#RES_FIELD_NOTIF_SETTINGS}
   */
  public ResNotificationSettingsGroupFieldDefinition( String groupKey, int prio, int bitValue )
  {
    // Each instance owns one bit; several instances share the same bitmask field.
    super( groupKey, prio, HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS, bitValue );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    // the message key is built from the bit value
    return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.groupFieldDefinition.resource.resourcenotificationsettings" + bitValue );
  }

}
