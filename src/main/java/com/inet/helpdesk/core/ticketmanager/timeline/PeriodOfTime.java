package com.inet.helpdesk.core.ticketmanager.timeline;

import java.util.Date;

/**
 * Represents a Period of time with a begin and an end date
 */
public class PeriodOfTime
{

    /**
     * The range start. After construction it is never null and never after end.
     */
    private Date begin;

    /**
     * The range end. It may equal begin, which gives a period of zero length.
     */
    private Date end;

    /**
     * Default Constructor
     * 
     * @param begin
     * @param end
     * @throws IllegalArgumentException if the arguments are null or if the end date is before the begin
     */
    public PeriodOfTime( Date begin, Date end ) throws IllegalArgumentException
    {
        this.begin = begin;
        this.end = end;
        // The fields are assigned before this check, but a failed check throws, so no half-built
        // instance escapes. A begin equal to end is accepted.
        if( begin == null || end == null || end.before( begin ) )
        {
            throw new IllegalArgumentException( "Invalid period definition!" );
        }
    }

    /**
     * 
     * @param offsetTime a time in milliseconds by wich the new date should be offset
     * @param begin true if the offset should be taken from the begin, otherwise from the end date
     * @return a shifted date
     */
    public Date getWithOffset( long offsetTime, boolean begin )
    {
        if( begin )
        {
            // The offset may be negative and moves the date backwards. For example, begin 1000
            // with offset -200 gives 800.
            return new Date( this.begin.getTime() + offsetTime );
        }
        else
        {
            return new Date( this.end.getTime() + offsetTime );
        }
    }

    /**
     * Compares this PeriodOfTime object with the specified object for order.
     * 
     * @param anotherPeriod the other period
     * @return -1 if this object is before the specified object, 1 if it is later, 0 if they are the same
     */
    public int compare( PeriodOfTime anotherPeriod )
    {
        long thisBegin = this.begin.getTime();
        // This reads the other period's private field directly, so a null argument throws a
        // NullPointerException.
        long anotherBegin = anotherPeriod.begin.getTime();
        if( thisBegin > anotherBegin )
        {
            return 1;
        }
        else if( thisBegin < anotherBegin )
        {
            return -1;
        }
        else
        { // thisBegin == anotherBegin ergo larger periods are later in list
            // When both periods begin at the same time, the shorter one sorts first. For example,
            // 0-10 sorts before 0-20.
            long thisPeriodLength = this.getPeriodLength();
            long anotherPeriodLength = anotherPeriod.getPeriodLength();
            if( thisPeriodLength > anotherPeriodLength )
            {
                return 1;
            }
            else if( thisPeriodLength < anotherPeriodLength )
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * Checks whether the test date is before this period
     * 
     * @param testDate
     * @return true if the test date is before the start date of this, false otherwise
     */
    public boolean isBeforePeriod( Date testDate )
    {
        return testDate.before( begin );
    }

    /**
     * Checks whether the test date is after this period
     * 
     * @param testDate
     * @return true if the test date is after the end date of this, false otherwise
     */
    public boolean isAfterPeriod( Date testDate )
    {
        return testDate.after( end );
    }

    /**
     * Checks whether the test date is in this period or equal to the start date.
     * 
     * @param testDate
     * @return true if the test date is after the start date or equal to and before the end date of this, false
     *         otherwise
     */
    public boolean isInPeriod( Date testDate )
    {
        long bTime = begin.getTime();
        long eTime = end.getTime();
        // The period is half-open: a date equal to begin is inside it, but a date equal to end is
        // not. This differs from isAfterPeriod, which treats end itself as not after the period.
        return (bTime <= testDate.getTime() && eTime > testDate.getTime());
    }

    /**
     * Gets the gap between the end of this period and another date.
     * 
     * @param otherDate the other date
     * @return the difference in ms, positive if the end is after otherDate, negative otherwise
     */
    public long gapToEnd( Date otherDate )
    {
        // For example, with end at 5000 and otherDate at 3000, this returns 2000.
        return end.getTime() - otherDate.getTime();
    }

    /**
     * Gets the gap between the start of this period and another date.
     * 
     * @param otherDate the other date
     * @return the difference in ms, positive if otherDate is after the start, negative otherwise
     */
    public long gapToStart( Date otherDate )
    {
        return otherDate.getTime() - begin.getTime();
    }

    /**
     * Gets the length of this period in milliseconds
     * 
     * @return the time difference in milliseconds
     */
    public long getPeriodLength()
    {
        return end.getTime() - begin.getTime();
    }

    @Override
    public String toString()
    {
        return begin + " - " + end;
    }
}
