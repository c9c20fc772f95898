// Stand-in for the platform's com.inet.http.servlet.ClientLocale, written from its callers in this tree.
package com.inet.http.servlet;

import java.util.Locale;

/**
 * The locale of the client that the current thread works for.
 */
public class ClientLocale {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * @return the locale set for the current thread, or the default locale if none is set
     */
    public static Locale getThreadLocale() {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Sets the locale of the current thread.
     * @param locale the locale, null removes it
     */
    public static void setThreadLocale( Locale locale ) {
        if( locale == null ) {
            LOCALE.remove();
        } else {
            LOCALE.set( locale );
        }
    }
}
