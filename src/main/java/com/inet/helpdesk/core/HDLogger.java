package com.inet.helpdesk.core;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * Access for the logger
 */
public class HDLogger
{
    /**
     * The default logger for the helpdesk
     */
    public static final Logger LOG = LogManager.getLogger( "HelpDesk" );

    /**
     * check if the log level is greater then "debug"
     * 
     * @return true if debug messages are logged
     */
    public static boolean isDebug()
    {
        // All checks delegate to the shared "HelpDesk" logger, so any level set on that logger
        // name also governs these checks.
        return LOG.isDebug();
    }

    /**
     * check if the log level is greater then "info"
     * 
     * @return true if info messages are logged
     */
    public static boolean isInfo()
    {
        return LOG.isInfo();
    }

    /**
     * check if the log level is greater then "warn"
     * 
     * @return true if warnings are logged
     */
    public static boolean isWarning()
    {
        return LOG.isWarning();
    }

    /**
     * check if the log level is error
     * 
     * @return true if errors are logged
     */
    public static boolean isError()
    {
        return LOG.isError();
    }

    /**
     * log an error
     * 
     * @param msg the error message
     */
    public static void error( Object msg )
    {
        // The message is passed as an Object; guard costly message building with the matching
        // is-check, because the argument is evaluated before the logger decides whether to log it.
        LOG.error( msg );
    }

    /**
     * log an info
     * 
     * @param msg the info message
     */
    public static void info( Object msg )
    {
        LOG.info( msg );
    }

    /**
     * log a warning
     * 
     * @param msg the warning message
     */
    public static void warn( Object msg )
    {
        LOG.warn( msg );
    }

    /**
     * log a debug message
     * 
     * @param msg the debug message
     */
    public static void debug( Object msg )
    {
        LOG.debug( msg );
    }

    /**
     * log an fatal
     * 
     * @param msg the error message
     */
    public static void fatal( Object msg )
    {
        LOG.fatal( msg );
    }

    /**
     * Set the status.
     * 
     * @param message the current status
     */
    public static void status( Object message )
    {
        // Status messages go through the same logger as the other levels.
        LOG.status( message );
    }

}
