/*
 * Holds a processing interval as start and end in epoch milliseconds. Every factory ends in
 * of(long, long), which rejects a start later than the end. The effort factories derive the start
 * by subtracting minutes from an end time, and getEffortInMin turns the span back into whole
 * minutes.
 */
package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.ProcessingTimeSpan;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

/**
 * Defines a processing interval.
 */
@JsonData
public class ProcessingTime implements ProcessingTimeSpan
{

    private long start;

    private long end;

    /**
     * Fields are set only in of(long, long), so its ordering check covers every instance.
     */
    private ProcessingTime()
    {
    }

    public static ProcessingTime of( Timestamp start, Timestamp end )
    {
        // A null Timestamp throws NullPointerException at getTime().
        return of( start.getTime(), end.getTime() );
    }

    /**
     * Builds a zero-length interval at the given instant.
     */
    public static ProcessingTime of( long time )
    {
        return of( time, time );
    }

    public static ProcessingTime of( long start, long end )
    {
        // Equal start and end are allowed; the error text comes from the Tickets.MSG resource key.
        if( start > end )
        {
            throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.startTimeAfterEndTime" ) );
        }
        ProcessingTime time = new ProcessingTime();
        time.start = start;
        time.end = end;
        return time;
    }

    public long getStart()
    {
        return start;
    }

    public long getEnd()
    {
        return end;
    }

    public Timestamp getStartTimestamp()
    {
        return new Timestamp( start );
    }

    public Timestamp getEndTimestamp()
    {
        return new Timestamp( end );
    }

    /**
     * @param effortInMin
     * @return the current processing time
     */
    public static ProcessingTime ofEffort( int effortInMin )
    {
        Timestamp ende = new Timestamp( System.currentTimeMillis() );
        Timestamp start = ende;
        // Zero or negative effort yields a zero-length interval at the current time, whereas
        // ofEffortWithEndTime throws on negative effort.
        if( effortInMin > 0 )
        {
            // E.g. effort 30 puts start 1,800,000 ms before the current time.
            start = new Timestamp( ende.getTime() - TimeUnit.MINUTES.toMillis( effortInMin ) );
        }
        return of( start, ende );

    }

    public static ProcessingTime ofEffortWithEndTime( int effortInMin, long end )
    {
        if( effortInMin < 0 )
        {
            throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.effortMustBePositive" ) );
        }
        // An end of zero or below means no end was given, so the current time is used.
        if( end <= 0 )
        {
            end = System.currentTimeMillis();
        }

        // The 60L keeps the product in long arithmetic so large efforts do not overflow int; e.g.
        // 90 minutes with end 10,000,000 gives start 4,600,000.
        long start = effortInMin == 0 ? end : end - effortInMin * 60L * 1000;
        return of( start, end );
    }

    /**
     * @return the effort in minutes
     */
    public long getEffortInMin()
    {
        // Integer division drops partial minutes, e.g. 150,000 ms gives 2.
        return ( end - start ) / 60 / 1000;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Folds each 64-bit value into an int by XOR of its high and low halves before mixing.
        result = prime * result + (int)( end ^ ( end >>> 32 ) );
        result = prime * result + (int)( start ^ ( start >>> 32 ) );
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
        ProcessingTime other = (ProcessingTime)obj;
        if( end != other.end )
        {
            return false;
        }
        if( start != other.start )
        {
            return false;
        }
        return true;
    }

}
