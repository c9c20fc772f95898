package com.inet.helpdesk.logging;

import com.inet.classloader.I18nMessages;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Locale;

/**
 * This enum lists possible EventLog types. The names of the EventLog entries is
 * defined in the property file.
 */
public enum TicketEventLog {
    Created,
    Finished,
    MarkedAsDeleted,
    Reactivated,
    FullyDeleted;

    /**
     * The "helpdeskticket" key must match the extension name in TicketEventLogDescription.
     */
    private static final EventLog<TicketEventLog> EVENT_LOG = EventLog.register( "helpdeskticket" );

    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.logging.LanguageResources", TicketEventLog.class);

    /**
     * Log the event.
     * 
     * @param responsible the user account which caused the event
     * @param ticketId the ticketId as log args
     */
    public void log( UserAccount responsible, int ticketId ) {
        // Text comes from the default locale so entries read the same for every user; the key is
        // "eventlog." plus the constant name, so renaming a constant needs a matching resource
        // key.
        String msg = MSG.getMsg(Locale.getDefault(), "eventlog." + name(), ticketId);
        EVENT_LOG.log( this, responsible, msg, null, new Object[0] );
    }

}
