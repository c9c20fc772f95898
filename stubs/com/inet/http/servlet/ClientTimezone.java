// Stand-in for the platform's com.inet.http.servlet.ClientTimezone, written from its callers in this tree.
package com.inet.http.servlet;

import java.util.TimeZone;

/**
 * The time zone of the client that the current thread serves; set by the host, else the server's time zone.
 */
public class ClientTimezone
{
    private static final ThreadLocal<TimeZone> ZONE = new ThreadLocal<>();

    /**
     * Sets or clears (null) the time zone of the current thread.
     * @param zone the time zone or null
     */
    public static void setTimeZone( TimeZone zone )
    {
        if( zone == null ) {
            ZONE.remove();
        } else {
            ZONE.set( zone );
        }
    }

    /**
     * @return the client's time zone or the default time zone
     */
    public static TimeZone getTimeZone()
    {
        TimeZone zone = ZONE.get();
        return zone != null ? zone : TimeZone.getDefault();
    }
}
