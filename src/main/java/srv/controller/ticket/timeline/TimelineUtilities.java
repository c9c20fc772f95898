package srv.controller.ticket.timeline;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.timeline.PeriodOfTime;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Helpers of the deadline and escalation timelines: the kinds of timeline jobs, the warning thresholds
 * from the configuration, the working periods of a resource and the non-working days.
 * <p>
 * The working periods of a resource are its weekly working hours, given as one {@link PeriodOfTime} per
 * working day in a fixed reference week (Monday to Sunday) in the server's time zone; a
 * {@link WorkingHourTimeline} repeats them week by week.
 */
public class TimelineUtilities
{
    /**
     * The kinds of timeline jobs: the target itself (escalation or deadline reached) and the red and
     * yellow warnings before it.
     */
    public enum ExecutionType
    {
        ESCALATION, ESCALATION_WARNING_RED, ESCALATION_WARNING_YELLOW, DEADLINE, DEADLINE_WARNING_RED, DEADLINE_WARNING_YELLOW
    }

    /**
     * The escalation job types in the order execution, red warning, yellow warning.
     */
    public static final ExecutionType[]      ESCALATION_TYPES          = { ExecutionType.ESCALATION, ExecutionType.ESCALATION_WARNING_RED,
        ExecutionType.ESCALATION_WARNING_YELLOW };

    /**
     * The deadline job types in the order execution, red warning, yellow warning.
     */
    public static final ExecutionType[]      DEADLINE_TYPES            = { ExecutionType.DEADLINE, ExecutionType.DEADLINE_WARNING_RED,
        ExecutionType.DEADLINE_WARNING_YELLOW };

    /**
     * The action applied when the escalation warning is reached, 0 or less for none.
     */
    public static final ConfigValue<Integer> ESCALATION_WARNING_ACTION = new ConfigValue<>( HDConfigKeys.ESCALATION_WARNING_ACTION );

    private static final ConfigValue<Double> YELLOW_ESCALATION         = new ConfigValue<>( HDConfigKeys.TICKET_WARNING_YELLOW_ESCALATION_THRESHOLD );

    private static final ConfigValue<Double> RED_ESCALATION            = new ConfigValue<>( HDConfigKeys.TICKET_WARNING_RED_ESCALATION_THRESHOLD );

    private static final ConfigValue<Double> YELLOW_DEADLINE           = new ConfigValue<>( HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD );

    private static final ConfigValue<Double> RED_DEADLINE              = new ConfigValue<>( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD );

    /**
     * The Monday of the reference week of the working periods.
     */
    static final LocalDate                   REFERENCE_MONDAY          = LocalDate.of( 2001, 1, 1 ).with( TemporalAdjusters.previousOrSame( DayOfWeek.MONDAY ) );

    /**
     * @param type the job type
     * @return the working hours before the target at which the warning of this type is due, 0 if the
     *         warning is off; 0 for the target types themselves
     */
    public static double getThresholdPeriodFor( ExecutionType type )
    {
        Double hours;
        switch( type )
        {
            case ESCALATION_WARNING_YELLOW:
                hours = YELLOW_ESCALATION.get();
                break;
            case ESCALATION_WARNING_RED:
                hours = RED_ESCALATION.get();
                break;
            case DEADLINE_WARNING_YELLOW:
                hours = YELLOW_DEADLINE.get();
                break;
            case DEADLINE_WARNING_RED:
                hours = RED_DEADLINE.get();
                break;
            default:
                hours = null;
        }
        // Null (unset key or a target type) and negative settings both give 0, meaning no warning.
        return hours == null ? 0 : Math.max( 0, hours.doubleValue() );
    }

    /**
     * Reads the non-working days (holidays). The helpdesk has no store for them, so the list is empty:
     * only the weekly working hours of the resources count.
     *
     * @return the non-working periods, sorted by begin
     */
    public static List<PeriodOfTime> readFeiertage()
    {
        return Collections.emptyList();
    }

    /**
     * @param first a list of periods, may be null
     * @param second another list of periods, may be null
     * @return true if both are null, or both hold the same periods (same begin and end) in the same
     *         order
     */
    public static boolean compareWorkingHours( List<PeriodOfTime> first, List<PeriodOfTime> second )
    {
        if( first == null || second == null )
        {
            // True only if both are null. One null list never equals a non-null one, not even an
            // empty one.
            return first == second;
        }
        if( first.size() != second.size() )
        {
            return false;
        }
        for( int i = 0; i < first.size(); i++ )
        {
            // Compared element by element, so the same periods in another order count as
            // different.
            if( first.get( i ).compare( second.get( i ) ) != 0 )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @param periods the periods, sorted by begin
     * @param date the date to look for
     * @param insertPosition what to give if no period holds the date: true for the index of the first
     *            period after the date (the size if there is none), false for -1
     * @return the index of the period that holds the date
     */
    public static int findDatePosition( List<PeriodOfTime> periods, Date date, boolean insertPosition )
    {
        for( int i = 0; i < periods.size(); i++ )
        {
            PeriodOfTime period = periods.get( i );
            if( period.isInPeriod( date ) )
            {
                return i;
            }
            // Sorted input makes the first period after the date the insert position. E.g. with
            // periods 8-12 and 13-17, a date of 12:30 gives 1 (true) or -1 (false); 18:00 gives 2
            // or -1.
            if( insertPosition && period.isBeforePeriod( date ) )
            {
                return i;
            }
        }
        return insertPosition ? periods.size() : -1;
    }

    /**
     * @return the default working periods: Monday to Friday, 8:00 to 17:00
     */
    public static ArrayList<PeriodOfTime> createDefaultWorkingPeriods()
    {
        return toWorkingPeriods( ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS );
    }

    /**
     * @param resourceId the id of the resource
     * @return the working periods of the resource; the default ones if the resource is unknown or works
     *         less than one hour a week
     */
    public static ArrayList<PeriodOfTime> getResourceAttendanceTimes( Integer resourceId )
    {
        // A null resourceId is treated like an unknown resource.
        UserGroupInfo resource = resourceId == null ? null : HDUsersAndGroups.getResource( resourceId.intValue() );
        ResourceFieldWorkingHours.WorkingHours workingHours = resource == null ? null : resource.getValue( HDUsersAndGroups.RES_FIELD_WORKING_HOURS );
        if( workingHours == null || workingHours.areLessThanOneHourPerWeek() )
        {
            return createDefaultWorkingPeriods();
        }
        return toWorkingPeriods( workingHours );
    }

    /**
     * Recalculates the stored timelines after settings changed that they depend on.
     *
     * @param deadlines true to recalculate the deadline timelines
     * @param escalations true to recalculate the escalation timelines
     */
    public static void baseSettingsChanged( boolean deadlines, boolean escalations )
    {
        // Without a registered TimelineDataHandler, nothing is reset and no error is raised.
        TimelineDataHandler handler = ServerPluginManager.getInstance().getSingleInstance( TimelineDataHandler.class );
        if( handler == null )
        {
            return;
        }
        if( deadlines )
        {
            handler.resetDeadlineData();
        }
        if( escalations )
        {
            handler.resetEscalationData();
        }
    }

    /**
     * @param workingHours weekly working hours
     * @return one period per working day of the reference week
     */
    static ArrayList<PeriodOfTime> toWorkingPeriods( ResourceFieldWorkingHours.WorkingHours workingHours )
    {
        ArrayList<PeriodOfTime> periods = new ArrayList<>();
        ZoneId zone = ZoneId.systemDefault();
        // DayOfWeek.values() runs Monday to Sunday, so the list comes out sorted by begin, as
        // findDatePosition expects.
        for( DayOfWeek day : DayOfWeek.values() )
        {
            ResourceFieldWorkingHours.HourRange range = workingHours.getHourRange( day );
            // Days without a range, with a null start or end, or with an end not after the start
            // (e.g. 17:00 to 8:00, or 8:00 to 8:00) get no period. A range cannot run past
            // midnight.
            if( range == null || range.getStart() == null || range.getEnd() == null || !range.getEnd().isAfter( range.getStart() ) )
            {
                continue;
            }
            // Monday has value 1 and gives the reference Monday; Sunday, value 7, gives the date
            // six days later.
            LocalDate date = REFERENCE_MONDAY.plusDays( day.getValue() - 1 );
            // Built in the server's zone. WorkingHourTimeline reads the weekday and times back in
            // ZoneId.systemDefault(), so both must use the same zone.
            Date begin = Date.from( LocalDateTime.of( date, range.getStart() ).atZone( zone ).toInstant() );
            Date end = Date.from( LocalDateTime.of( date, range.getEnd() ).atZone( zone ).toInstant() );
            periods.add( new PeriodOfTime( begin, end ) );
        }
        return periods;
    }
}
