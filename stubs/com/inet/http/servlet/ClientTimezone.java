// Stand-in for the platform's com.inet.http.servlet.ClientTimezone, written from its callers in this tree.
package com.inet.http.servlet;

import java.util.TimeZone;

/**
 * The time zone of the client that the current thread serves; this host does not learn it, so it is the server's.
 */
public class ClientTimezone
{
    /**
     * @return the client's time zone: the default time zone
     */
    public static TimeZone getTimeZone()
    {
        return TimeZone.getDefault();
    }
}
