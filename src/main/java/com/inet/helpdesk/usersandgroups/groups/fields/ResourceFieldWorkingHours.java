package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This field configures in which hours of a day, someone should work.
 */
public class ResourceFieldWorkingHours extends UserGroupField<ResourceFieldWorkingHours.WorkingHours> {

  /**
   * The key in the table
   */
  public static final String KEY = "resourceworkinghours";

  /**
   * contains the default working rang of a week. On saturdays and sundays you shouldn't work
   */
  @SuppressWarnings("unused")
  public static final WorkingHours DEFAULT_WORKING_HOURS = createDefaultWorkingHours();

  /**
   * Create the working hours field
   */
  public ResourceFieldWorkingHours()
  {
    // The default is a week with no working days, not the Monday to Friday schedule.
    super( KEY, WorkingHours.createEmpty() );
  }

  /**
   * create the default working hours
   * @return a map of Days and working hours is set!
   */
  @SuppressWarnings("unused")
  private static WorkingHours createDefaultWorkingHours()
  {
    // One shared range instance is used for all five weekdays, 08:00 to 17:00.
    HourRange range = new HourRange( LocalTime.of( 8, 0 ), LocalTime.of( 17, 0 ) );
    Map<DayOfWeek, HourRange> map = new HashMap<>();
    map.put( DayOfWeek.MONDAY, range );
    map.put( DayOfWeek.TUESDAY, range );
    map.put( DayOfWeek.WEDNESDAY, range );
    map.put( DayOfWeek.THURSDAY, range );
    map.put( DayOfWeek.FRIDAY, range );
    return new WorkingHours( map );
  }

  @Override
  public void validate( WorkingHours value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    Map<DayOfWeek, HourRange> hourRanges = value.getHourRanges();
    Collection<HourRange> hourRangesValues = hourRanges.values();
    for( HourRange hourRange : hourRangesValues )
    {
      // A range with both ends null counts as unset and is skipped.
      if( hourRange != null && ( hourRange.getStart() != null || hourRange.getEnd() != null ) )
      {
        // The second half of this condition cannot hold here because the outer check already needs
        // one end to be non-null.
        if( ( hourRange.getStart() != null && hourRange.getEnd() != null )
            || ( hourRange.getStart() == null && hourRange.getEnd() == null ) )
        {
          // Equal start and end are allowed; only a start after the end is rejected.
          if( hourRange.getStart().isAfter( hourRange.getEnd() ) )
          {
            throw new IllegalArgumentException(
                                                HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.error.endbeforestart" ) );
          }
        }
        else
        {
          // Reached when exactly one of start and end is set.
          throw new IllegalArgumentException(
                                              HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.error.twovalues" ) );
        }
      }
    }
  }

  @Override
  public WorkingHours copyValue( WorkingHours oldValue )
  {
    // The constructor copies the map into a new unmodifiable one; the HourRange objects themselves
    // are shared.
    return new WorkingHours( oldValue.getHourRanges() );
  }

  /**
   * Contains the working hour times per week days. A day may be not set. Then this day is considered as "not
   * workday".
   */
  @JsonData
  public static class WorkingHours
  {

    @SuppressWarnings("javadoc")
    private Map<DayOfWeek, HourRange> hourRanges;


    private WorkingHours()
    {
      // Used for JSON creation, which then fills the field.
      this.hourRanges = Collections.emptyMap();
    }

    /**
     * Create new working hours.
     *
     * @param hourRanges The working hour times per week day. Days that are not mapped to a specific hour range, are
     *          considered as "not workday".
     */
    public WorkingHours( Map<DayOfWeek, HourRange> hourRanges )
    {
      // Null keys or values are rejected up front, so lookups and iteration never meet a null
      // entry.
      if( hourRanges == null )
      {
        throw new IllegalArgumentException( "map must not be null" );
      }
      if( hourRanges.containsKey( null ) )
      {
        throw new IllegalArgumentException( "map must not contain null as key" );
      }
      if( hourRanges.containsValue( null ) )
      {
        throw new IllegalArgumentException( "map must not contain null as value" );
      }

      // A defensive copy, so later changes to the caller's map don't reach this object.
      this.hourRanges = Collections.unmodifiableMap( new HashMap<>( hourRanges ) );
    }

    /**
     * @return working hour object that has no hours configured
     */
    public static WorkingHours createEmpty()
    {
      return new WorkingHours( Collections.emptyMap() );
    }

    /**
     * @param day The week day to get the working hour times for.
     * @return the working hour times of this day. Can be null, if not set.
     */
    public HourRange getHourRange( DayOfWeek day )
    {
      return hourRanges.get( day );
    }


    /**
     * @return all working hours for all days.
     */
    public Map<DayOfWeek, HourRange> getHourRanges()
    {
      return hourRanges;
    }

    /**
     * Check if working hours sum are less than one hour.
     *
     * @return true - hour ranges sum is less than one hour.
     */
    public boolean areLessThanOneHourPerWeek()
    {
      int workingSeconds = 0;
      for( HourRange hourRange : hourRanges.values() )
      {
        // A range with both ends null counts as unset and is skipped.
        if( hourRange.getStart() == null && hourRange.getEnd() == null )
        {
          continue;
        }
        // A range whose end is before its start counts as negative seconds and lowers the sum.
        workingSeconds += ChronoUnit.SECONDS.between( hourRange.getStart(),
                                                      hourRange.getEnd() );
      }
      // For example a single range of 08:00 to 08:30 gives 1800 seconds, which is below 3600, so
      // this returns true.
      return workingSeconds < TimeUnit.HOURS.toSeconds( 1 );
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ( ( hourRanges == null ) ? 0 : hourRanges.hashCode() );
      return result;
    }

    @Override
    public boolean equals( Object obj )
    {
      if( this == obj )
      {
        return true;
      }
      if( obj == null )
      {
        return false;
      }
      if( getClass() != obj.getClass() )
      {
        return false;
      }
      WorkingHours other = (WorkingHours)obj;
      if( hourRanges == null )
      {
        if( other.hourRanges != null )
        {
          return false;
        }
      }
      else if( !hourRanges.equals( other.hourRanges ) )
      {
        return false;
      }
      return true;
    }

  }

  /**
   * Contains working hour times. The first time is the start. The second time is the end time. Multiple ranges per
   * week day are not supported.
   */
  @JsonData
  public static class HourRange
  {
    @SuppressWarnings("javadoc")
    private Date start;
    @SuppressWarnings("javadoc")
    private Date end;


    /**
     * Create new range.
     *
     * @param start the start time
     * @param end the end time
     */
    public HourRange( LocalTime start, LocalTime end )
    {
      // The deprecated Date constructor is used only to carry the hour and minute; the date part
      // is ignored by the getters.
      this.start = new Date( 1970, 1, 1, start.getHour(), start.getMinute() );
      this.end = new Date( 1970, 1, 1, end.getHour(), end.getMinute() );
    }

    /**
     * empty constructor for json creation
     */
    @SuppressWarnings("unused")
    public HourRange()
    {

    }

    /**
     * @return The start time.
     */
    public LocalTime getStart()
    {
      if( start == null )
      {
        return null;
      }
      // Seconds and the date are dropped, so times always come back at minute precision.
      return LocalTime.of( start.getHours(), start.getMinutes() );
    }

    /**
     * @return The end time.
     */
    public LocalTime getEnd()
    {
      if( end == null )
      {
        return null;
      }
      return LocalTime.of( end.getHours(), end.getMinutes() );
    }


    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // Both ends must be non-null here, as a range built by the empty constructor has no start or
      // end.
      result = prime * result + end.getHours();
      result = prime * result + end.getMinutes();
      result = prime * result + start.getHours();
      result = prime * result + start.getMinutes();
      return result;
    }

    @Override
    public boolean equals( Object obj )
    {
      if( this == obj )
      {
        return true;
      }
      if( obj == null )
      {
        return false;
      }
      if( getClass() != obj.getClass() )
      {
        return false;
      }
      HourRange other = (HourRange)obj;
      // Compares at minute precision via the getters, matching the fields used in hashCode.
      if( !other.getEnd().equals( getEnd() ) )
      {
        return false;
      }
      if( !other.getStart().equals( getStart() ) )
      {
        return false;
      }
      return true;
    }
  }

}
