// Stand-in for the platform's com.inet.logging.EventLog, written from its callers in this tree.
package com.inet.logging;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A log of events of one kind (who did what), written as lines of the logger "EventLog".
 * @param <T> the type of the events
 */
public class EventLog<T> {

    private static final ConcurrentHashMap<String, EventLog<?>> LOGS = new ConcurrentHashMap<>();

    private final String name;

    private EventLog( String name ) {
        this.name = name;
    }

    /**
     * @param <T> the type of the events
     * @param name the name of the event log
     * @return the event log of that name
     */
    @SuppressWarnings( "unchecked" )
    public static <T> EventLog<T> register( String name ) {
        return (EventLog<T>)LOGS.computeIfAbsent( name, EventLog::new );
    }

    /**
     * Writes one event.
     * @param event the event
     * @param responsible the user account that caused the event, can be null
     * @param message the text of the event
     * @param details more details, can be null
     * @param args the arguments of the event
     */
    public void log( T event, Object responsible, String message, String details, Object[] args ) {
        LogManager.getLogger( "EventLog" ).status( "[" + name + "] " + event + " by " + responsible + ": " + message + ( details != null ? " (" + details + ")" : "" )
                        + ( args != null && args.length > 0 ? " " + Arrays.toString( args ) : "" ) );
    }
}
