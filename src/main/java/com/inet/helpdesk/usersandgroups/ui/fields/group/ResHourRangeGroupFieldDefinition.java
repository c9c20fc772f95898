package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.HourRange;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours.WorkingHours;
import com.inet.helpdesk.usersandgroups.ui.fields.values.TimeRangeFieldValue;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.HashMap;
import java.util.Map;

/**
 * This field represents the field {@link HDUsersAndGroups#RES_FIELD_WORKING_HOURS}
 * with a specific {@link HourRange}. For every day of a week there is one field to edit working hours.
 */
public class ResHourRangeGroupFieldDefinition extends GroupFieldDefinition<HourRange>
{
  private static final String FIELD_TYPE = "fieldtype_timerange";

  /** The day that this instance represents */
  private final DayOfWeek dayOfWeek;

  /**
   * Creates a new instance.
   *
   * @param groupKey the field group
   * @param day the row that this instance should represent
   */
  public ResHourRangeGroupFieldDefinition( String groupKey, DayOfWeek day )
  {
    // The day number 1 (Monday) to 7 (Sunday) gives each day a distinct field key and orders the
    // rows by weekday.
    super( groupKey, "resourceworkinghours" + day.getValue(), FIELD_TYPE, day.getValue() );
    this.dayOfWeek = day;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FieldValue getFieldValue( UserGroupInfo userGroup )
  {
    HourRange hourRange = null;
    // A new group without data shows the default working hours.
    WorkingHours workingHours = userGroup == null ? ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS : userGroup.getValue( HDUsersAndGroups.RES_FIELD_WORKING_HOURS );
    if( workingHours != null )
    {
      hourRange = workingHours.getHourRange( dayOfWeek );
    }
    // Days without a range are shown empty and hidden from the preview.
    if( hourRange != null )
    {
      TimeRangeFieldValue fieldValue = new TimeRangeFieldValue( hourRange );
      fieldValue.setVisibleInPreview( true );
      return fieldValue;
    }
    else
    {
      TimeRangeFieldValue fieldValue = new TimeRangeFieldValue();
      fieldValue.setVisibleInPreview( false );
      return fieldValue;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public HourRange convertFromString( String value )
  {
    if( StringFunctions.isEmpty( value ) )
    {
      return null;
    }
    return new Json().fromJson( value, HourRange.class );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel()
  {
    return dayOfWeek.getDisplayName( TextStyle.FULL, ClientLocale.getThreadLocale() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
  {
    MutableUserGroupData mutableData = userGroupUpdateData.getUserGroupData();
    // Tries to get the current value. We need to obtain the entire map of HourRanges and adapt only one HourRange in the map.
    WorkingHours workingHours = mutableData.get( HDUsersAndGroups.RES_FIELD_WORKING_HOURS );
    if( workingHours == null && userGroup != null )
    {
      workingHours = userGroup.getValue( HDUsersAndGroups.RES_FIELD_WORKING_HOURS );
    }
    // Put all hour ranges into the new map
    Map<DayOfWeek, HourRange> updatedHourRanges = new HashMap<>();
    if( workingHours != null )
    {
      updatedHourRanges.putAll( workingHours.getHourRanges() );
    }
    // A null value keeps this day unchanged but still writes the whole map back.
    if( value != null )
    {
      // Update/delete the desired HourRange instance
      HourRange range = (HourRange)value;
      // A range with only one end given is stored as is; validate is expected to reject it.
      if( range.getStart() == null && range.getEnd() == null )
      {
        // Neither start nor end given: remove the hour range of this day
        updatedHourRanges.remove( dayOfWeek );
      }
      else
      {
        updatedHourRanges.put( dayOfWeek, range );
      }
    }
    mutableData.put( HDUsersAndGroups.RES_FIELD_WORKING_HOURS, new WorkingHours( updatedHourRanges ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Object value ) throws ClientMessageException
  {
    // Validate only the given hour range and ignore all others
    Map<DayOfWeek, HourRange> hourRanges = new HashMap<>();
    if( value != null )
    {
      hourRanges.put( dayOfWeek, (HourRange)value );
    }
    // Validate the given HourRange regarding the global rules for all hour ranges
    try
    {
      HDUsersAndGroups.RES_FIELD_WORKING_HOURS.validate( new WorkingHours( hourRanges ) );
    }
    catch( Throwable t )
    {
      // Any failure, including a wrong value type, is reported as a client message.
      throw new ClientMessageException( t.getMessage() );
    }
  }

}
