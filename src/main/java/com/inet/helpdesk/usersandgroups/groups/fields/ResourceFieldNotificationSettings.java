package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * This field configures some settings for the resource if someone is a member and has opened the client.
 */
public class ResourceFieldNotificationSettings extends UserGroupField<Integer>
{

  /**
   * The bit used to show the systray notification
   */
  public static final int SYSTRAY_POPUP = 1 << 2;

  /**
   * The bit used to set, if a beep should be making
   */
  public static final int BEEP = 1 << 3;

  /**
   * the key in the table
   */
  public static final String KEY = "resourcenotificationsettings";

  /**
   * Create the field to set the notification for the resource
   */
  public ResourceFieldNotificationSettings()
  {
    // 0 means neither the systray popup nor the beep is enabled.
    super( KEY, 0 );
  }

  /**
   * Check if a certain notification setting is enabled.
   *
   * @param valueToCheck The whole notification setting bitstring.
   * @param expectedBitValue The bit value to check from a constant, e.g. from
   *          {@link #SYSTRAY_POPUP} or {@link #BEEP}.
   * @return True, if the bit value is set.
   */
  public static boolean isSet( int valueToCheck, int expectedBitValue )
  {
    // All bits of expectedBitValue must be set; for a single-bit constant this is a plain bit
    // test.
    return ( valueToCheck & expectedBitValue ) == expectedBitValue;
  }

  @Override
  public void validate( Integer value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfNegative( value );
    // Values must fit in the low 8 bits, for example 12 (popup and beep) is valid and 256 is
    // rejected.
    BasicFieldValidation.throwIfExceedsLimit( value, 0xFF );
  }

}
