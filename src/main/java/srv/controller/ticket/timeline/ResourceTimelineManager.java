/*
 * Computes ticket target dates, escalation and deadline warning thresholds, resource availability
 * and working time per resource. Date math is handed to WorkingHourTimeline objects, which the
 * singleton caches. getTimelineForResource reuses a cached timeline that can handle the resource's
 * attendance times and needed hours, or builds and stores a new one, and drops the cache when the
 * holiday list changes. The static timelineDataHandler is set only in getInstance, so methods that
 * read it rely on getInstance having run first. calculateWorkingTime walks the calendar day by day
 * and feeds partial and full working days to a ResultCalculator.
 */
package srv.controller.ticket.timeline;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.timeline.PeriodOfTime;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ResourceTimelineManager {

  private static ResourceTimelineManager instance = new ResourceTimelineManager();

  private List<WorkingHourTimeline> timeLines = new ArrayList<WorkingHourTimeline>();

  /**
   * Holiday list the cached timelines were built with. It is null until the first lookup, and when
   * a freshly read list differs, the cache is replaced.
   */
  private List<PeriodOfTime> nonWorkingDays;

  // undefined at construction time, defined later
  private static TimelineDataHandler timelineDataHandler;

  public static ResourceTimelineManager getInstance() {
    // Fetched again on every call, so the static handler follows the plugin instance registered at
    // the latest call.
    timelineDataHandler = ServerPluginManager.getInstance().getSingleInstance( TimelineDataHandler.class );
    return instance;
  }

  /**
   * Returns null when the priority has no positive escalation time or the timeline cannot place
   * the escalation time. Otherwise the thresholds are derived from the escalation time, with the
   * red period passed before the yellow one.
   */
  public SpecificThresholdValues calculateEscalation( Integer resourceID, Integer priorityID, Date begin ) {
    double escalationPeriod = timelineDataHandler.getPriorityEscalationTime( priorityID );
    if( escalationPeriod > 0 ) {
      WorkingHourTimeline rct = getTimelineForResource( resourceID, escalationPeriod );
      Date escalationTime = rct.calculatePeriodUp( begin, escalationPeriod );
      if( escalationTime != null ) {
        double yellowThreshold = TimelineUtilities.getThresholdPeriodFor( TimelineUtilities.ExecutionType.ESCALATION_WARNING_YELLOW );
        double redThreshold = TimelineUtilities.getThresholdPeriodFor( TimelineUtilities.ExecutionType.ESCALATION_WARNING_RED );
        return rct.calculateThresholdValues( escalationTime, new double[] { redThreshold, yellowThreshold } );
      }
    }
    return null;
  }

  public SpecificThresholdValues calculateDeadlineThresholdValues( Integer resourceID, Date deadline ) {
    double yellowThreshold = TimelineUtilities.getThresholdPeriodFor( TimelineUtilities.ExecutionType.DEADLINE_WARNING_YELLOW );
    double redThreshold = TimelineUtilities.getThresholdPeriodFor( TimelineUtilities.ExecutionType.DEADLINE_WARNING_RED );
    // Asked with 0 needed hours, because the deadline is given here rather than computed forward
    // from a start.
    WorkingHourTimeline rct = getTimelineForResource( resourceID, 0 );
    return rct.calculateThresholdValues( deadline, new double[] { redThreshold, yellowThreshold } );
  }

  public void calculateWorkingTime(Integer resourceID, Timestamp startOfPeriod, Timestamp endOfPeriod, ResultCalculator result) {
    // Missing or reversed periods add nothing to the result.
    if (startOfPeriod == null || endOfPeriod == null || endOfPeriod.before(startOfPeriod)) {
      return;
    }

    List<PeriodOfTime> holidays = TimelineUtilities.readFeiertage();
    final ResourceFieldWorkingHours.WorkingHours wh;
    UserGroupInfo resource = HDUsersAndGroups.getResource(resourceID);
    if (resource != null) {
      wh = resource.getValue(HDUsersAndGroups.RES_FIELD_WORKING_HOURS);
    } else {
      // A resource that cannot be found is measured with the default working hours.
      wh = ResourceFieldWorkingHours.DEFAULT_WORKING_HOURS;
    }
    LocalDateTime ldtStart = startOfPeriod.toLocalDateTime();
    LocalDateTime ldtEnd = endOfPeriod.toLocalDateTime();
    LocalDate ldEnd = ldtEnd.toLocalDate();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(startOfPeriod);
    int dw = convert(calendar.get(Calendar.DAY_OF_WEEK));
    ResourceFieldWorkingHours.HourRange dayRange = wh.getHourRange(DayOfWeek.of(dw));

    if (dayRange != null) {
      // The first day counts only if the resource has hours on that weekday and it is not a
      // holiday. Both start and end are passed, since the period may begin and end on this same
      // day.
      final int holidayPos = TimelineUtilities.findDatePosition(holidays, startOfPeriod, false);
      if (holidayPos == -1) {
        // first day may be a partial day only
        result.addDayPart(dayRange, ldtStart, ldtEnd);
      }
    }

    // Advances one calendar day per pass until the day after the end date. Each working,
    // non-holiday day in between adds a full day, and the end date adds a part up to ldtEnd.
    // Example: Monday 14:00 to Wednesday 10:00 gives part of Monday, all of Tuesday and Wednesday
    // up to 10:00. If start and end fall on the same date, the first pass breaks at once.
    while(true) {
      calendar.add(Calendar.DAY_OF_YEAR, 1);
      LocalDate test = new Timestamp(calendar.getTimeInMillis()).toLocalDateTime().toLocalDate();
      if (ldEnd.isBefore(test)) {
        break;
      }
      dw = convert(calendar.get(Calendar.DAY_OF_WEEK));
      dayRange = wh.getHourRange(DayOfWeek.of(dw));
      // Weekdays with no hour range are skipped before any holiday lookup.
      if (dayRange == null) {
        // resource won't be available this day
        continue;
      }
      final int holidayPos = TimelineUtilities.findDatePosition(holidays, calendar.getTime(), false);
      if (holidayPos == -1) {
        if (ldEnd.equals(test)) {
          // last day is a partial day
          result.addDayPart(dayRange, null, ldtEnd);
        } else {
          // full working day
          result.addDay(dayRange);
        }
      }
    }

  }

  /**
   * Maps Calendar weekdays (Sunday 1 to Saturday 7) to the ISO numbering that DayOfWeek.of expects
   * (Monday 1 to Sunday 7). For example, Calendar.MONDAY (2) becomes 1 and Calendar.SUNDAY (1)
   * becomes 7.
   */
  private static int convert(int in) {
    if(in == Calendar.SUNDAY) {
      return 7;
    }
    return in - 1;
  }

  /**
   * The deadline is counted from the current moment.
   */
  public Date calcDeadline( Integer resourceID, Integer priorityID ) {
    return calcTargetTime( resourceID, priorityID, new Timestamp( System.currentTimeMillis() ) );
  }

  public boolean isResourceAccessibleNow(Integer resourceID) {
    WorkingHourTimeline rct = getTimelineForResource( resourceID, 0.0d );
    return rct.isAccessibleNow();
  }

  public Date calcTargetTime( Integer resourceID, Integer priorityID, Date begin ) {
    // A null resource gives null, and a deleted priority counts as having no deadline, so it also
    // gives null.
    if( resourceID == null ) {
      return null;
    }
    PriorityVO priorityVO = PriorityManager.getInstance().get( priorityID );
    double deadlinePeriod = priorityVO.isDeleted() ? 0.0d : priorityVO.getDeadline();
    if( deadlinePeriod > 0 ) {
      WorkingHourTimeline rct = getTimelineForResource( resourceID, deadlinePeriod );
      return rct.calculatePeriodUp( begin, deadlinePeriod );
    }
    return null;
  }

  /**
   * Synchronized because timeLines and nonWorkingDays are shared by all callers of the singleton.
   */
  private synchronized WorkingHourTimeline getTimelineForResource( Integer resourceID, double neededHours ) {

    List<PeriodOfTime> hollidays = TimelineUtilities.readFeiertage();

    // A changed holiday list replaces the cache. The revalidation thread starts only if timelines
    // had been cached.
    if( !TimelineUtilities.compareWorkingHours( nonWorkingDays, hollidays ) ) {
      HDLogger.info( "New list of non working days." );
      nonWorkingDays = hollidays;
      if( timeLines.size() > 0 ) {
        timeLines = new ArrayList<WorkingHourTimeline>();
        Thread t = new Thread( "Revalidate time line calculations" ) {
          @Override
          public void run() {
            TimelineUtilities.baseSettingsChanged( true, true );
          }
        };
        t.start();
      }
    }

    ArrayList<PeriodOfTime> attendanceTimes = timelineDataHandler.getResourceAttendanceTimes( resourceID );
    // Searched from newest to oldest, so removing an invalid entry does not shift the entries
    // still to be checked. The first timeline that can handle the request is returned.
    for( int i = timeLines.size() - 1; i >= 0; i-- ) {
      WorkingHourTimeline rct = timeLines.get( i );
      if( rct.canHandle( attendanceTimes, neededHours ) ) {
        return rct;
      }
      if( !rct.isValid() ) {
        timeLines.remove( rct );
      }
    }
    // Built from the current holiday list and appended, so the next backward search finds it
    // first.
    WorkingHourTimeline newTimline = new WorkingHourTimeline( attendanceTimes, nonWorkingDays );
    timeLines.add( newTimline );
    HDLogger.info( "Now " + timeLines.size() + " time lines available." );
    return newTimline;
  }

}
