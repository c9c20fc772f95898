// Stand-in for the platform's com.inet.shared.statistics.eventlog.EventLogDescription, written from its callers in this tree.
package com.inet.shared.statistics.eventlog;

import java.util.ArrayList;
import java.util.List;

import com.inet.plugin.NamedExtension;

/**
 * Describes the view of an event log: its name (the name the log was registered with), title and columns.
 */
public abstract class EventLogDescription implements NamedExtension
{
    /**
     * @return the title of the view
     */
    public abstract String getTitle();

    /**
     * @return a new list of the columns: time, user, event, message and data
     */
    protected List<EventLogColumnDescription> getColumns()
    {
        List<EventLogColumnDescription> list = new ArrayList<>();
        list.add( new EventLogColumnDescription( "statistics.entry.eventlog.time" ) );
        list.add( new EventLogColumnDescription( "statistics.entry.eventlog.user" ) );
        list.add( new EventLogColumnDescription( "statistics.entry.eventlog.event" ) );
        list.add( new EventLogColumnDescription( "statistics.entry.eventlog.message" ) );
        list.add( new EventLogColumnDescription( "statistics.entry.eventlog.data" ) );
        return list;
    }
}
