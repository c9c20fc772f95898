package srv.controller.ticket.timeline;

import com.inet.helpdesk.core.ticketmanager.timeline.PeriodOfTime;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The working time of a resource: its weekly working periods (see {@link TimelineUtilities}), repeated
 * week by week, without the non-working periods (holidays). Counts working hours forward from a begin
 * (deadline, escalation) and backward from a target (warning thresholds). Time outside the working
 * periods does not count: with Monday to Friday 8:00 to 17:00, 2 hours from Friday 16:00 end on Monday
 * 9:00.
 */
public class WorkingHourTimeline
{
    /**
     * How far the counting looks ahead or back, in days, before it gives up.
     */
    private static final int                          MAX_DAYS  = 3700;

    /**
     * Milliseconds per hour, the unit all counting uses. E.g. 1.5 hours count as 5,400,000 ms.
     */
    private static final long                         HOUR      = 3600000L;

    private final ArrayList<PeriodOfTime>             attendanceTimes;

    private final List<PeriodOfTime>                  nonWorkingDays;

    /**
     * Working times per weekday as [start, end] local times, sorted by start. An end of null
     * stands for midnight at the end of the day.
     */
    private final Map<DayOfWeek, List<LocalTime[]>>   weekdays  = new EnumMap<>( DayOfWeek.class );

    private final ZoneId                              zone      = ZoneId.systemDefault();

    /**
     * @param attendanceTimes the weekly working periods of the resource
     * @param nonWorkingDays the non-working periods, null for none
     */
    public WorkingHourTimeline( ArrayList<PeriodOfTime> attendanceTimes, List<PeriodOfTime> nonWorkingDays )
    {
        this.attendanceTimes = attendanceTimes == null ? new ArrayList<>() : attendanceTimes;
        this.nonWorkingDays = nonWorkingDays == null ? Collections.emptyList() : nonWorkingDays;
        for( PeriodOfTime period : this.attendanceTimes )
        {
            // Only the weekday and time of day are kept. The date of the reference week is
            // dropped, so the periods repeat every week.
            LocalDateTime begin = toLocal( period.getWithOffset( 0, true ).getTime() );
            LocalDateTime end = toLocal( period.getWithOffset( 0, false ).getTime() );
            // a period that ends on a later day counts to the end of its first day (end null = midnight)
            LocalTime endTime = end.toLocalDate().isAfter( begin.toLocalDate() ) ? null : end.toLocalTime();
            // Empty or reversed periods are dropped.
            if( endTime != null && !endTime.isAfter( begin.toLocalTime() ) )
            {
                continue;
            }
            // A weekday may hold several periods, e.g. 8:00-12:00 and 13:00-17:00.
            weekdays.computeIfAbsent( begin.getDayOfWeek(), day -> new ArrayList<>() ).add( new LocalTime[] { begin.toLocalTime(), endTime } );
        }
        for( List<LocalTime[]> day : weekdays.values() )
        {
            // Counting forward and backward walks a day's intervals in this order.
            day.sort( ( a, b ) -> a[0].compareTo( b[0] ) );
        }
    }

    /**
     * @param begin the start
     * @param hours the working hours to count
     * @return the point in time at which the given working hours have passed since the begin; null if
     *         there is no working time
     */
    public Date calculatePeriodUp( Date begin, double hours )
    {
        if( begin == null || weekdays.isEmpty() )
        {
            return null;
        }
        // Negative hours count as 0. With 0 hours the result is the begin itself if it is working
        // time, else the start of the next working interval.
        long remaining = Math.round( Math.max( 0, hours ) * HOUR );
        long from = begin.getTime();
        LocalDate day = toLocal( from ).toLocalDate();
        for( int i = 0; i < MAX_DAYS; i++, day = day.plusDays( 1 ) )
        {
            for( long[] interval : getWorkingIntervals( day ) )
            {
                // Intervals that end at or before the begin are already over.
                if( interval[1] <= from )
                {
                    continue;
                }
                long start = Math.max( interval[0], from );
                long length = interval[1] - start;
                // <= makes a count that ends exactly at an interval's end return that end, not the
                // start of the next interval. E.g. 2 hours from Friday 16:00: Friday gives 1 hour,
                // and Monday 8:00 plus the remaining hour gives 9:00.
                if( remaining <= length )
                {
                    return new Date( start + remaining );
                }
                remaining -= length;
            }
        }
        // If the hours are not used up within MAX_DAYS days (about ten years), the result is null.
        return null;
    }

    /**
     * @param target the target (deadline or escalation time)
     * @param hours the working hours to count back
     * @return the point in time the given working hours before the target; null if there is no such
     *         working time
     */
    Date calculatePeriodDown( Date target, double hours )
    {
        if( target == null || weekdays.isEmpty() )
        {
            return null;
        }
        long remaining = Math.round( Math.max( 0, hours ) * HOUR );
        long to = target.getTime();
        LocalDate day = toLocal( to ).toLocalDate();
        for( int i = 0; i < MAX_DAYS; i++, day = day.minusDays( 1 ) )
        {
            List<long[]> intervals = getWorkingIntervals( day );
            for( int k = intervals.size() - 1; k >= 0; k-- )
            {
                long[] interval = intervals.get( k );
                // This mirrors calculatePeriodUp: intervals starting at or after the target are
                // skipped, and the one holding the target is cut at it.
                if( interval[0] >= to )
                {
                    continue;
                }
                long end = Math.min( interval[1], to );
                long length = end - interval[0];
                // <= makes a count ending exactly at an interval's start return that start.
                if( remaining <= length )
                {
                    return new Date( end - remaining );
                }
                remaining -= length;
            }
        }
        return null;
    }

    /**
     * @param target the target time (deadline or escalation)
     * @param thresholds the working hours before the target of the red (critical) and the yellow
     *            (attention) warning; 0 or less for none
     * @return the target with the points in time of the warnings
     */
    public SpecificThresholdValues calculateThresholdValues( Date target, double[] thresholds )
    {
        // Index 0 is the red threshold and index 1 the yellow one. A shorter array or a threshold
        // of 0 or less leaves that warning null.
        Date critical = thresholds.length > 0 && thresholds[0] > 0 ? calculatePeriodDown( target, thresholds[0] ) : null;
        Date attention = thresholds.length > 1 && thresholds[1] > 0 ? calculatePeriodDown( target, thresholds[1] ) : null;
        return new SpecificThresholdValues( target, critical, attention );
    }

    /**
     * This timeline counts on demand, so it can handle any number of hours.
     *
     * @param attendanceTimes the weekly working periods of a resource
     * @param neededHours the hours the caller will count
     * @return true if this timeline is valid and has the same working periods
     */
    public boolean canHandle( ArrayList<PeriodOfTime> attendanceTimes, double neededHours )
    {
        return isValid() && TimelineUtilities.compareWorkingHours( this.attendanceTimes, attendanceTimes );
    }

    /**
     * @return true while the non-working periods it was built with are the current ones
     */
    public boolean isValid()
    {
        return TimelineUtilities.compareWorkingHours( nonWorkingDays, TimelineUtilities.readFeiertage() );
    }

    /**
     * @return true if now is working time
     */
    public boolean isAccessibleNow()
    {
        long now = System.currentTimeMillis();
        for( long[] interval : getWorkingIntervals( toLocal( now ).toLocalDate() ) )
        {
            // The end is exclusive: at the end of a working interval it is no longer working time.
            if( interval[0] <= now && now < interval[1] )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param day a day
     * @return the working time of the day as sorted [start, end) pairs in milliseconds, without the
     *         non-working periods
     */
    private List<long[]> getWorkingIntervals( LocalDate day )
    {
        List<LocalTime[]> times = weekdays.get( day.getDayOfWeek() );
        List<long[]> intervals = new ArrayList<>();
        if( times == null )
        {
            return intervals;
        }
        for( LocalTime[] time : times )
        {
            long start = toMillis( day.atTime( time[0] ) );
            // A null end means midnight, taken as the start of the next day.
            long end = time[1] == null ? toMillis( day.plusDays( 1 ).atStartOfDay() ) : toMillis( day.atTime( time[1] ) );
            intervals.add( new long[] { start, end } );
        }
        // Each non-working period cuts the intervals. E.g. 8:00-17:00 with 12:00-13:00 off leaves
        // [8:00, 12:00) and [13:00, 17:00), and an off period covering a whole interval removes
        // it. The pieces stay in order.
        for( PeriodOfTime off : nonWorkingDays )
        {
            long offStart = off.getWithOffset( 0, true ).getTime();
            long offEnd = off.getWithOffset( 0, false ).getTime();
            List<long[]> rest = new ArrayList<>();
            for( long[] interval : intervals )
            {
                if( offEnd <= interval[0] || offStart >= interval[1] )
                {
                    rest.add( interval );
                    continue;
                }
                if( offStart > interval[0] )
                {
                    rest.add( new long[] { interval[0], offStart } );
                }
                if( offEnd < interval[1] )
                {
                    rest.add( new long[] { offEnd, interval[1] } );
                }
            }
            intervals = rest;
        }
        return intervals;
    }

    private LocalDateTime toLocal( long millis )
    {
        return LocalDateTime.ofInstant( Instant.ofEpochMilli( millis ), zone );
    }

    private long toMillis( LocalDateTime time )
    {
        return time.atZone( zone ).toInstant().toEpochMilli();
    }
}
