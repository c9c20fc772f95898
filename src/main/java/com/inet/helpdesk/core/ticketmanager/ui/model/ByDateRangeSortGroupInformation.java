package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

/**
 * A {@link SortGroupInformation} implementation that groups {@link TicketVO}s by date ranges of a timestamp field,
 * like today, yesterday, week days, last week, months and years.
 *
 */
@InternalApi
public class ByDateRangeSortGroupInformation extends SortGroupInformation {

    private static List<DateRange> dateRanges = null;
    /**
     * This is 86,400,000 ms, the period of the daily rebuild.
     */
    private static long oneDay = 24 * 60 * 60 * 1000;

    static {
        //determine how much time needs to pass unti mindnight
        long nowTime = System.currentTimeMillis();
        // The first rebuild runs at the next local midnight.
        long delayUntilMidnight = getDayStart( nowTime, 1 ) - nowTime;
        //start a recurring job that recreates the date ranges by invoking createDateRanges() every day
        DefaultTimer.getInstance().scheduleAtFixedRate( new DefaultTimerTask()
        {
            public void runImpl() throws Throwable {
                createDateRanges();
            }
        }, delayUntilMidnight, oneDay );
    }

    private String columnKey;

    /**
     * Creates a new instance for the provided key on {@link TicketVO}.
     *
     * @param key
     *            The key that should be used to sort. Must be a {@link Long}
     */
    public ByDateRangeSortGroupInformation(String key) {
        columnKey = key;
    }

    /**
     * Get the timestamp that the sorting is based on.
     * @param ticket The ticket
     * @return The timestamp
     */
    protected Long getTimeStamp(TicketVO ticket) {
        return (Long)ticket.getForKey( columnKey );
    }

    @Override
    public boolean supportsSortGroups() {
        return true;
    }

    @Override
    public String getSortGroupKey(TicketVO ticket) {
        if (ticket == null) {
            return "";
        }

        Long forKey = getTimeStamp(ticket);
        // The instanceof test is always true when the value is non-null. A value of a type other
        // than Long already fails at the cast in getTimeStamp.
        if (forKey != null && forKey instanceof Long) {
            long timestamp = forKey.longValue();
            //search for the according date range .
            List<DateRange> dateRanges = getDateRanges();
            for (DateRange range: dateRanges) {
                // The ranges are added newest first, so the first match is the most specific
                // range. Reordering the list would break the grouping.
                if (range.matches( timestamp )) {
                    //the range start is the key because it is sortable and stable
                    return String.valueOf( range.getStartTime() );
                }
            }
        }

        return "";
    }

    /**
     * Get the currently configured date ranges. The date ranges that start shortly after midnight are created once per
     * day by using a timed job.
     *
     * @return the date ranges
     */
    private static synchronized List<DateRange> getDateRanges() {
        // The ranges are built lazily here in case the midnight timer has not yet run, and again
        // once a new local day has begun, as a daylight saving change moves the timer off midnight.
        if (dateRanges == null || dateRanges.get( 0 ).getStartTime() != getDayStart( System.currentTimeMillis(), 0 )) {
            createDateRanges();
        }
        return dateRanges;
    }

    private static long getDayStart( long time, int days ) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis( time );
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
        calendar.add( Calendar.DATE, days );
        return calendar.getTimeInMillis();
    }

    private static synchronized void createDateRanges() {
        dateRanges = new ArrayList<DateRange>();
        long nowTime = System.currentTimeMillis();
        //get midnight
        long todayStart = getDayStart( nowTime, 0 );
        //add today
        dateRanges.add( new DateRange( todayStart, ()
                -> Tickets.MSG.getMsg("value.daterange.today"))
        );
        //add yesterday
        dateRanges.add( new DateRange( getDayStart( todayStart, -1 ), ()
                -> Tickets.MSG.getMsg("value.daterange.yesterday"))
        );
        //add individual week days from two days ago to six days ago
        for (int i = 2; i <= 6; i++) {
            final long weekdayStart = getDayStart( todayStart, -i );
            dateRanges.add( new DateRange( weekdayStart, ()
                    -> new SimpleDateFormat("EEEE", ClientLocale.getThreadLocale()).format( new Date( weekdayStart ) )) );
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(todayStart);
        // DAY_OF_WEEK counts from 1 for Sunday, so this gives days since Sunday. For example, a
        // Wednesday gives 3.
        long todaysWeekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;//D_O_W start at 1
        // For example, on a Wednesday this goes back 3 days to Sunday and then one week more, so
        // it marks the start of the previous week.
        final long lastWeek = getDayStart( todayStart, -(int)todaysWeekDay - 7 );
        //add last week
        dateRanges.add( new DateRange(
                lastWeek, ()
                -> Tickets.MSG.getMsg("value.daterange.lastweek"))
        );
        //add this month
        calendar.set( Calendar.DATE, 1);
        final long thisMonth = calendar.getTimeInMillis();
        dateRanges.add( new DateRange(
                thisMonth, ()
                -> new SimpleDateFormat("MMMMM", ClientLocale.getThreadLocale()).format( new Date( thisMonth ) )) );
        //add last month
        calendar.add(Calendar.MONTH, -1);
        final long lastMonth = calendar.getTimeInMillis();
        dateRanges.add( new DateRange(
                lastMonth, ()
                -> new SimpleDateFormat("MMMMM", ClientLocale.getThreadLocale()).format( new Date( lastMonth ) )) );
        //add this year
        calendar.setTimeInMillis(todayStart);
        // Because the calendar is reset to today's start, the year ranges do not depend on the
        // month adjustments above.
        calendar.set( Calendar.DATE, 1);
        calendar.set( Calendar.MONTH, 0 );
        final long thisYear = calendar.getTimeInMillis();
        dateRanges.add( new DateRange(
                thisYear, ()
                -> new SimpleDateFormat("yyyy", ClientLocale.getThreadLocale()).format( new Date( thisYear ) )) );
        //add last year
        calendar.add(Calendar.YEAR, -1);
        final long lastYear = calendar.getTimeInMillis();
        dateRanges.add( new DateRange(
                lastYear, ()
                -> new SimpleDateFormat("yyyy", ClientLocale.getThreadLocale()).format( new Date( lastYear ) )) );
        // add group containing older tickets

        dateRanges.add( new DateRange( 0, ()
                -> Tickets.MSG.getMsg("value.daterange.older")));
    }

    @Override
    public SortGroup getSortGroupForKey(String sortGroupKey) {
        if (!StringFunctions.isEmpty( sortGroupKey )) {
            // The key must be numeric, as produced by getSortGroupKey. Any other text throws
            // NumberFormatException.
            long timestamp = Long.parseLong( sortGroupKey );
            //find the date range with the given start date
            List<DateRange> dateRanges = getDateRanges();
            for (DateRange range: dateRanges) {
                // If the ranges were rebuilt after the key was made, no start matches, and the
                // ticket falls through to the unset group.
                if (range.getStartTime() == timestamp) {
                    // The name is built on every call, so it follows the current thread's locale
                    // and language.
                    return new SortGroup( range.getDisplayName());
                }
            }
        }

        //create a dedicated sort group for no date with a display of "(unset)".
        return new SortGroup( Tickets.MSG.getMsg("value.unset"));
    }

    /** Class that represents a date range with a name*/
    private static class DateRange {
        private long start;
        private Supplier<String> displayNameFactory;

        public DateRange(long start, Supplier<String> displayNameFactory) {
            this.start = start;
            this.displayNameFactory = displayNameFactory;
        }

        /**
         * Check if the provided timestamp is at or after the start of this date range.
         * @param timestamp The timestamp
         * @return true if the provided timestamp is after the start timestamp
         */
        public boolean matches( long timestamp ) {
            // This has only a lower bound. The order of the list supplies the upper bound.
            return timestamp >= start;
        }

        /**
         * Get the time stamp for the start of this date range that is the correct unique key.
         * @return the start
         */
        public long getStartTime() {
            return start;
        }

        /**
         * Get the language dependant display name of the date range. This name changes when the language is changed!
         *
         * @return the display name
         */
        public String getDisplayName() {
            return displayNameFactory.get();
        }
    }
}
