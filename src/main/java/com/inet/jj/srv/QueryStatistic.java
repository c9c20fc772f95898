package com.inet.jj.srv;

/**
 * How often a named command ran at the JJServer since its start, and how long it took.
 */
public class QueryStatistic
{
    /**
     * Fixed at construction; copy() hands the same name to the snapshot.
     */
    private final String name;

    private long         count;

    private long         errorCount;

    private long         totalMillis;

    private long         maxMillis;

    /**
     * @param name the name of the command
     */
    QueryStatistic( String name )
    {
        this.name = name;
    }

    /**
     * Counts one run.
     *
     * @param millis the duration of the run
     * @param failed true if the run ended with an error
     */
    synchronized void add( long millis, boolean failed )
    {
        count++;
        if( failed )
        {
            errorCount++;
        }
        totalMillis += millis;
        // maxMillis starts at 0, so a negative duration never becomes the maximum.
        maxMillis = Math.max( maxMillis, millis );
    }

    /**
     * @return a copy of the current values
     */
    synchronized QueryStatistic copy()
    {
        QueryStatistic copy = new QueryStatistic( name );
        copy.count = count;
        copy.errorCount = errorCount;
        copy.totalMillis = totalMillis;
        copy.maxMillis = maxMillis;
        return copy;
    }

    /**
     * @return the number of runs
     */
    public long getCount()
    {
        return count;
    }

    @Override
    public String toString()
    {
        return name + ": " + count + " runs, " + errorCount + " errors, " + totalMillis + " ms total, " + maxMillis + " ms max";
    }
}
