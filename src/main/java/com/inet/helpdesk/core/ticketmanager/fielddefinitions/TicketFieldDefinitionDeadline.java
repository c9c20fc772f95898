/*
 * Defines the deadline ticket field: a date editor open to supporters that reads and writes the
 * deadline as epoch milliseconds, and a traffic-light state for its icon. getValueAsStringForIcon
 * returns "overdue", "red", "yellow", "green" or null, and getIconForValue maps that string to an
 * image. The colour comes from summing, via getWorkingTime, the working time of the ticket's
 * resource backwards from the deadline day to the reference day, and comparing that sum with two
 * thresholds configured in hours.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

public class TicketFieldDefinitionDeadline extends AbstractTicketFieldDefinitionWithDate
{

    /**
     * this is the amount of work hours that are left before reached a yellow state
     */
    private final static ConfigValue<Double> YELLOW_DEADLINE_THRESHOLD = new ConfigValue<Double>(
            HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD );

    /**
     * this is the amount of work hours that are left before reached a red state
     */
    private final static ConfigValue<Double> RED_DEADLINE_THRESHOLD = new ConfigValue<Double>(
            HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD );


    /**
     * constructor
     */
    public TicketFieldDefinitionDeadline()
    {
        super( Tickets.FIELD_DEADLINE, true, false );
    }


    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_deadline_16.png" );
        }
        if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_deadline_16@2x.png" );
        }
        return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_deadline_16@3x.png" );
    }


    /**
     * Returns the milliseconds of working time on the deadline's date, from the working-hours
     * start (moved to now when now is later on that same date) to the earlier of the working-hours
     * end and the deadline. It is zero when the deadline lies before that start or the start lies
     * after the end, as when now is past the end of the day. Example: hours 08:00 to 17:00,
     * deadline 14:00, now 10:00 the same day: start becomes 10:00, 14:00 is before 17:00, result 4
     * h = 14,400,000.
     */
    private long getWorkingTime( LocalTime start, LocalTime end, LocalDateTime deadline, LocalDateTime now )
    {
        LocalDateTime endDateTime = LocalDateTime.of( deadline.toLocalDate(), end );
        // if we are on the same day, we check if now is after start time
        if( deadline.toLocalDate().isEqual( now.toLocalDate() ) )
        {
            // and if is really working time
            start = now.toLocalTime().isAfter( start ) ? now.toLocalTime() : start;
        }

        LocalDateTime startDateTime = LocalDateTime.of( deadline.toLocalDate(), start );

        if( deadline.isBefore( startDateTime ) || endDateTime.isBefore( startDateTime ) )
        {
            return 0;
        }

        // For days before the deadline day the caller passes LocalTime.MAX as the time, so this
        // branch counts the full start-to-end range.
        if( deadline.isAfter( endDateTime ) )
        {
            return Duration.between( start, end ).toMillis();
        }
        else
        {
            return Duration.between( start, deadline ).toMillis();
        }
    }


    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new FieldEditDefinition()
        {
            // Only supporters may edit; a null ticket list means available, otherwise one ticket
            // for which checkAction on action -17 returns non-null makes the field unavailable for
            // all.
            @Override
            public boolean isAvailable( List<TicketVO> tickets )
            {
                if( HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) )
                {
                    if( tickets != null )
                    {
                        ActionVO action = ActionManager.getInstance().get( -17 );
                        for( TicketVO ticket : tickets )
                        {
                            if( TicketManager.getTicketActionChecker().checkAction( action, ticket,
                                    TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket ) ) != null )
                            {
                                return false;
                            }
                        }
                    }
                    return true;
                }
                return false;
            }


            // Three cases for the entry under the field key: absent leaves the deadline unchanged,
            // empty clears it to null, anything else is parsed as milliseconds, and non-numeric
            // text makes Long.valueOf throw NumberFormatException.
            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
            {
                String deadlineVal = values.get( getFieldKey() );
                if( deadlineVal != null )
                {
                    if( StringFunctions.isEmpty( deadlineVal ) )
                    {
                        ticketData.put( Tickets.FIELD_DEADLINE, null );
                    }
                    else
                    {
                        ticketData.put( Tickets.FIELD_DEADLINE, Long.valueOf( deadlineVal ) );
                    }
                }
            }


            // Writes the deadline as a millisecond string, or an empty string when the ticket or
            // its deadline is null, which updateTicketData reads back as clearing.
            @Override
            public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
            {
                if( ticket != null )
                {
                    Long deadline = ticket.getDeadline();
                    if( deadline == null )
                    {
                        values.put( getFieldKey(), "" );
                    }
                    else
                    {
                        values.put( getFieldKey(), String.valueOf( deadline ) );
                    }
                }
                else
                {
                    values.put( getFieldKey(), "" );
                }
            }


            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionDeadline.this.getKey();
            }


            @Override
            public String getDisplayType()
            {
                return DATEVALUE;
            }


            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionDeadline.this.getDisplayName();
            }
        };
    }


    /**
     * The reference time is now for an open ticket; otherwise it is the latest end date among the
     * ticket's steps whose action status is closed or deleted, or 0, the epoch, when there is
     * none.
     */
    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        if( ticket.getDeadline() == null )
        {
            return null;
        }
        boolean active = Status.isOpenStatus( ticket.getStatusID() );
        long time = System.currentTimeMillis();
        if( !active )
        {
            time = 0;
            // ticket is no longer open - so maybe it is already to late or nearly
            List<ReaStepVO> reaStepsForTicket = TicketManager.getReader().getReaStepsForTicket( ticket.getID(), BundleStepsFilter.WITH_BUNDLE_STEPS );
            for( ReaStepVO reaStepVO : reaStepsForTicket )
            {
                // search last entry up to the ticket was close or deleted
                if( Status.isClosedOrDeletedStatus( ActionManager.getInstance().get( reaStepVO.getActionID() ).getStatusID() ) )
                {
                    time = Math.max( time, reaStepVO.getEndDate() );
                }
            }
        }
        Instant endTime = Instant.ofEpochMilli( time );
        LocalDateTime endLocalDateTime = endTime.atZone( ZoneId.systemDefault() ).toLocalDateTime();
        Instant deadline = Instant.ofEpochMilli( ticket.getDeadline() );
        LocalDateTime deadlineLocalDateTime = deadline.atZone( ZoneId.systemDefault() ).toLocalDateTime();
        // if we reach the deadline time it is overdue
        if( endLocalDateTime.isAfter( deadlineLocalDateTime ) )
        {
            // Only a reference strictly after the deadline is overdue; an equal time goes on to
            // the colour calculation.
            return "overdue";
        }
        GUID resId = ticket.getResourceID();
        if( resId == null )
        {
            // not allocated - so no working hours - we can keep no deadline
            return "green";
        }
        // With an unknown resource, or no working hours even as default, no working time can be
        // counted, so the state is green.
        UserGroupInfo resource = UserGroupManager.getInstance().getGroup( resId );
        if( resource == null )
        {
            return "green";
        }
        ResourceFieldWorkingHours.WorkingHours workingHours = resource.getValue( HDUsersAndGroups.RES_FIELD_WORKING_HOURS );
        if( workingHours == null )
        {
            workingHours = (ResourceFieldWorkingHours.WorkingHours)HDUsersAndGroups.RES_FIELD_WORKING_HOURS.getDefaultValue();
            if( workingHours == null )
            {
                return "green";
            }
        }
        //@formatter:off
        long yellowTimeSpan = (long)( YELLOW_DEADLINE_THRESHOLD.get().doubleValue() * 60 // minutes
                * 60 // seconds
                * 1000 ); // timestamps
        // Both thresholds turn configured hours into milliseconds: 4.0 gives 4 × 60 × 60 × 1000 =
        // 14,400,000 and 0.5 gives 1,800,000.
        long redTimeSpan = (long)( RED_DEADLINE_THRESHOLD.get().doubleValue() * 60 // minutes
                * 60 // seconds
                * 1000 ); // timestamps
        //@formatter:on
        // calculate how much time is left (works hours) until deadline is reached
        long timeLeftToDeadline = 0;
        // Walks back one calendar day at a time from the deadline's day, adding that weekday's
        // working time; a day without an hour range adds nothing. It stops once the sum exceeds
        // the yellow span, or on reaching the reference day, which the walk always reaches because
        // the reference is not after the deadline.
        do
        {
            ResourceFieldWorkingHours.HourRange hourRange = workingHours.getHourRange( deadlineLocalDateTime.getDayOfWeek() );
            long workingTime = 0L;
            if( hourRange != null )
            {
                workingTime = getWorkingTime( hourRange.getStart(), hourRange.getEnd(), deadlineLocalDateTime, endLocalDateTime );
                timeLeftToDeadline += workingTime;
            }

            if( timeLeftToDeadline > yellowTimeSpan )
            {
                return "green";
            }
            // Example with yellow 8 h, red 2 h, hours 08:00 to 17:00 every day, reference Monday
            // 15:00 and deadline Tuesday 11:00: Tuesday adds 3 h, Monday adds 15:00 to 17:00 = 2
            // h, and the total 5 h lies above red and within yellow, so yellow.
            if( endLocalDateTime.toLocalDate().isEqual( deadlineLocalDateTime.toLocalDate() ) )
            {
                // in this case, we reach the max 
                if( timeLeftToDeadline <= yellowTimeSpan && timeLeftToDeadline > redTimeSpan )
                {
                    return "yellow";
                }
                if( timeLeftToDeadline <= redTimeSpan )
                {
                    return "red";
                }
                return "green";
            }
            else
            {
                // the other day, we need on the end of that day
                deadlineLocalDateTime = LocalDateTime.of( deadlineLocalDateTime.toLocalDate(), LocalTime.MAX );
                // Moving to the end of the previous day lets getWorkingTime count that day's whole
                // range, or up to the reference time on the reference day.
                deadlineLocalDateTime = deadlineLocalDateTime.minusDays( 1 );
            }
        }
        while( true );
    }


    /**
     * Maps the four strings produced by getValueAsStringForIcon to their images; an empty or
     * unknown string gives null.
     */
    @Override
    public URL getIconForValue( String valueAsString, int iconSize )
    {
        if( StringFunctions.isEmpty( valueAsString ) )
        {
            return null;
        }
        if( "green".equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/deadline_gruen_16.gif" );
        }
        if( "yellow".equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/deadline_yellow_16.gif" );
        }
        if( "red".equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/deadline_red_16.gif" );
        }
        if( "overdue".equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/deadline_bomb_16.gif" );
        }
        return null;
    }

}
