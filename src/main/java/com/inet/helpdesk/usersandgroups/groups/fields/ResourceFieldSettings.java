package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.HashMap;
import java.util.Map;

/**
 * Field that shows the active setting for the resource
 */
public class ResourceFieldSettings extends UserGroupField<Integer>
{

  /**
   * determines the ability to delete tickets for a resource
   */
  public static final int IN_RESOURCE_LOESCHEN = 1 << 0;

  /**
   * determines the ability to change the owner of a user
   */
  public static final int IN_RESOURCE_USER_AENDERN = 1 << 1;

  /**
   * Determines the ability to attach files to a ticket
   */
  public static final int IN_RESOURCE_ATTACHMENTS = 1 << 2;

  /**
   * Determines the automatic stopwatch
   */
  public static final int IN_RESOURCE_AUTO_STOPUHR = 1 << 3;

  /**
   * Determines the automatic stopwatch if the stopwatch is switched on and a
   * ticket is created.
   */
  public static final int IN_RESOURCE_AUTO_STOPUHR_RELAXED = IN_RESOURCE_AUTO_STOPUHR | ( 1 << 5 );

  /**
   * Determines the optional stopwatch (with user setting)
   */
  public static final int IN_RESOURCE_OPTIONAL_STOPUHR = 1 << 4;

  /**
   * Determines if this is switched on and a ticket is cteated.
   */
  public static final int IN_RESOURCE_OPTIONAL_STOPUHR_RELAXED =
      IN_RESOURCE_OPTIONAL_STOPUHR | ( 1 << 5 );

  /**
   * key of the field
   */
  public static final String KEY = "resourcesettings";

  /**
   * default settings, which should be active
   */
  private static final int DEFAULT_VALUE = IN_RESOURCE_LOESCHEN | IN_RESOURCE_USER_AENDERN;

  /**
   * craete the setting field
   */
  public ResourceFieldSettings()
  {
    // By default deleting tickets and changing a user's owner are allowed, giving the value 3.
    super( KEY, DEFAULT_VALUE );
  }

  @Override
  public void validate( Integer value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    // Any non-negative combination of the bits is accepted; no upper limit is checked.
    BasicFieldValidation.throwIfNegative( value );
  }

  /**
   * Check if the bit of expectedBitValue is set in valueToCheck
   *
   * @param valueToCheck the value to be checked by expectedBitValue
   * @param expectedBitValue the bit value to be checked in valueToCheck
   * @return true if expectedBitValue bit is set in valueToCheck
   */
  public static boolean isSet( int valueToCheck, int expectedBitValue )
  {
    // With a composite mask such as the relaxed stopwatch (8 | 32 = 40), both bits must be set, so
    // 8 alone does not match 40.
    return ( valueToCheck & expectedBitValue ) == expectedBitValue;
  }

  /**
   * Returns a map of bit value map. It maps the bit values of the timer to
   * a display string.
   *
   * @return a map of bit values and its display strings
   */
  public Map<Integer, String> getTimerBitValuesToDisplayNames()
  {
    // Keys are the full timer bit patterns, 0, 8, 40, 16 and 48, so a caller has to mask out the
    // timer bits before lookup.
    Map<Integer, String> bitValueDisplayMap = new HashMap<>();
    bitValueDisplayMap.put( 0, HDFieldDisplayNameProvider.MSG.getMsg( "resource.timer.never" ) );
    bitValueDisplayMap.put( IN_RESOURCE_AUTO_STOPUHR, HDFieldDisplayNameProvider.MSG.getMsg( "resource.timer.auto" ) );
    bitValueDisplayMap.put( IN_RESOURCE_AUTO_STOPUHR_RELAXED,
                            HDFieldDisplayNameProvider.MSG.getMsg( "resource.timer.autorelaxed" ) );
    bitValueDisplayMap.put( IN_RESOURCE_OPTIONAL_STOPUHR,
                            HDFieldDisplayNameProvider.MSG.getMsg( "resource.timer.optional" ) );
    bitValueDisplayMap.put( IN_RESOURCE_OPTIONAL_STOPUHR_RELAXED,
                            HDFieldDisplayNameProvider.MSG.getMsg( "resource.timer.optionalrelaxed" ) );
    return bitValueDisplayMap;
  }

}
