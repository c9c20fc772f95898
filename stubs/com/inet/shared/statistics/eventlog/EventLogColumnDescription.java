// Stand-in for the platform's com.inet.shared.statistics.eventlog.EventLogColumnDescription, written from its callers in this tree.
package com.inet.shared.statistics.eventlog;

/**
 * A column of an event log view.
 */
public class EventLogColumnDescription
{
    private final String key;

    /**
     * @param key the key of the column, also the key of its title
     */
    public EventLogColumnDescription( String key )
    {
        this.key = key;
    }

    /**
     * @return the key of the column
     */
    public String getKey()
    {
        return key;
    }
}
