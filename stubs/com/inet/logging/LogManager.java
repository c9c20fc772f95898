// Stand-in for the platform's com.inet.logging.LogManager, written from its callers in this tree.
package com.inet.logging;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the named loggers and the stream that all of them write to (standard error until
 * {@link #setLogStream(PrintStream)} sets another, e.g. a file).
 */
public class LogManager {

    private static final ConcurrentHashMap<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    private static volatile PrintStream logStream;

    /**
     * @param name the name of the logger
     * @return the logger of that name, created on first use
     */
    public static Logger getLogger( String name ) {
        return LOGGERS.computeIfAbsent( name, Logger::new );
    }

    /**
     * @return the logger of the application
     */
    public static Logger getApplicationLogger() {
        return getLogger( "Application" );
    }

    /**
     * @return the logger of the configuration
     */
    public static Logger getConfigLogger() {
        return getLogger( "Config" );
    }

    /**
     * @return the stream the log lines go to
     */
    public static PrintStream getLogStream() {
        PrintStream stream = logStream;
        return stream != null ? stream : System.err;
    }

    /**
     * @param stream the stream the log lines go to from now on, null for standard error
     */
    public static void setLogStream( PrintStream stream ) {
        logStream = stream;
    }

    /**
     * Writes the state of a database connection to the application log, after a failed statement.
     * @param con the connection
     */
    public static void logDiagnostics( Connection con ) {
        Logger logger = getApplicationLogger();
        if( con == null ) {
            logger.error( "Connection diagnostics: no connection" );
            return;
        }
        try {
            logger.error( "Connection diagnostics: closed=" + con.isClosed() + ", valid=" + con.isValid( 5 ) + ", autoCommit=" + con.getAutoCommit()
                            + ", catalog=" + con.getCatalog() );
            for( SQLWarning warning = con.getWarnings(); warning != null; warning = warning.getNextWarning() ) {
                logger.error( "Connection warning: " + warning.getMessage() );
            }
        } catch( SQLException e ) {
            logger.error( e );
        }
    }
}
