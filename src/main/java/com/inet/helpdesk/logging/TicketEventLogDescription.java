/*
 * Describes the ticket section of the statistics event log. The extension name matches the name
 * `TicketEventLog` registers its log under. The title comes from the same message bundle, and the
 * columns are the inherited ones minus the data column.
 */
package com.inet.helpdesk.logging;

import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Shows ticket eventlog data, filtered from the global eventlog, to be displayed in the tickets statistics
 * page.
 */
public class TicketEventLogDescription extends EventLogDescription {

    @Nonnull
    public String getExtensionName() {
        return "helpdeskticket";
    }

    @Nonnull
    public String getTitle() {
        return TicketEventLog.MSG.getMsg("statistics.entry.eventlog.ticketlog");
    }

    @Override
    @Nonnull
    protected List<EventLogColumnDescription> getColumns() {
        List<EventLogColumnDescription> list = super.getColumns();

        //remove column 'data' 
        for( int i = 0; i < list.size(); i++ ) {
            EventLogColumnDescription col = list.get( i );
            // Only the first matching column is removed. The `break` ends the loop right after
            // `remove`, so the shifted indices are never read.
            if( col.getKey() == "statistics.entry.eventlog.data" ) {
                list.remove( i );
                break;
            }
        }
        return list;
    }
}
