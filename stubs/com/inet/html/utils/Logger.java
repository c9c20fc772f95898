// Stand-in for the platform's com.inet.html.utils.Logger, written from its callers in this tree.
package com.inet.html.utils;

import com.inet.logging.LogManager;

/**
 * Logging of the HTML classes, into the application log.
 */
public class Logger {

    /**
     * @param th the error to log
     */
    public static void error( Throwable th ) {
        LogManager.getApplicationLogger().error( th );
    }
}
