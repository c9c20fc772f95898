/*
 * Checks WorkingHourTimeline on fixed local dates: deadlines counted forward in working hours,
 * warning thresholds counted back from a target, holidays taken out of working time, and null when
 * no working period exists. Every time is built in the system default zone, like the timeline's
 * inputs.
 */
package srv.controller.ticket.timeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.inet.helpdesk.core.ticketmanager.timeline.PeriodOfTime;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Deadline and warning arithmetic in working hours, with the default working hours Monday to Friday
 * 8:00 to 17:00.
 */
public class WorkingHourTimelineTest
{
    /**
     * The first Friday on or after the base date, so FRIDAY.plusDays(3) is the Monday after it.
     */
    private static final LocalDate FRIDAY = LocalDate.of( 2026, 12, 7 ).with( TemporalAdjusters.nextOrSame( DayOfWeek.FRIDAY ) );

    private static Date at( LocalDate day, int hour )
    {
        return Date.from( day.atTime( hour, 0 ).atZone( ZoneId.systemDefault() ).toInstant() );
    }

    private static WorkingHourTimeline timeline( List<PeriodOfTime> holidays )
    {
        return new WorkingHourTimeline( TimelineUtilities.createDefaultWorkingPeriods(), holidays );
    }

    @Test
    public void deadlineSkipsTheWeekend()
    {
        WorkingHourTimeline timeline = timeline( Collections.emptyList() );
        // Friday 16:00 plus 2 h: one hour to 17:00, the weekend is skipped, the second hour runs
        // Monday 8:00 to 9:00. One hour ends at Friday 17:00 itself, and a Saturday start waits
        // for Monday 8:00.
        assertEquals( at( FRIDAY.plusDays( 3 ), 9 ), timeline.calculatePeriodUp( at( FRIDAY, 16 ), 2 ) );
        assertEquals( at( FRIDAY, 17 ), timeline.calculatePeriodUp( at( FRIDAY, 16 ), 1 ) );
        assertEquals( at( FRIDAY.plusDays( 3 ), 9 ), timeline.calculatePeriodUp( at( FRIDAY.plusDays( 1 ), 10 ), 1 ) );
    }

    @Test
    public void deadlineSkipsHolidays()
    {
        LocalDate monday = FRIDAY.plusDays( 3 );
        // Monday 0:00 to Tuesday 0:00 covers the whole Monday, so the second hour moves to Tuesday
        // 8:00 to 9:00.
        PeriodOfTime holiday = new PeriodOfTime( at( monday, 0 ), Date.from( LocalDateTime.of( monday.plusDays( 1 ), java.time.LocalTime.MIDNIGHT ).atZone( ZoneId.systemDefault() ).toInstant() ) );
        WorkingHourTimeline timeline = timeline( Collections.singletonList( holiday ) );
        assertEquals( at( monday.plusDays( 1 ), 9 ), timeline.calculatePeriodUp( at( FRIDAY, 16 ), 2 ) );
    }

    @Test
    public void warningThresholdsCountBackInWorkingHours()
    {
        WorkingHourTimeline timeline = timeline( Collections.emptyList() );
        Date target = at( FRIDAY.plusDays( 3 ), 9 );
        // Index 0 gives the critical and index 1 the relevant threshold. 2 h back from Monday 9:00
        // are Monday 8 to 9 and Friday 16 to 17; 10 h back add all nine Friday hours, giving
        // Friday 8:00.
        SpecificThresholdValues values = timeline.calculateThresholdValues( target, new double[] { 2, 10 } );
        assertEquals( target, values.getTarget() );
        assertEquals( at( FRIDAY, 16 ), values.getCriticalThreshold() );
        assertEquals( at( FRIDAY, 8 ), values.getRelevantThreshold() );

        // Zero hours put both thresholds on the target itself.
        SpecificThresholdValues off = timeline.calculateThresholdValues( target, new double[] { 0, 0 } );
        assertEquals( target, off.getCriticalThreshold() );
        assertEquals( target, off.getRelevantThreshold() );
    }

    @Test
    public void noWorkingTimeGivesNoDeadline()
    {
        // An empty list of working periods with null holidays.
        WorkingHourTimeline timeline = new WorkingHourTimeline( new java.util.ArrayList<>(), null );
        assertNull( timeline.calculatePeriodUp( at( FRIDAY, 16 ), 2 ) );
    }
}
