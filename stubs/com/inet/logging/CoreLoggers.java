// Stand-in for the platform's com.inet.logging.CoreLoggers, written from its callers in this tree.
package com.inet.logging;

/**
 * Makes the loggers of a plug-in known to the platform.
 */
public class CoreLoggers {

    /**
     * @param names the names of the loggers; each is created now
     */
    public static void addLoggers( String... names ) {
        for( String name : names ) {
            LogManager.getLogger( name );
        }
    }
}
