// Stand-in for the platform's com.inet.logging.Logger, written from its callers in this tree.
package com.inet.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * A named logger. Each message becomes one line with time, level and logger name on the stream of
 * {@link LogManager}; a Throwable is written with its stack trace.
 */
public class Logger {

    private static final int WARN = 2;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss.SSS" );

    private final String name;

    private volatile int level = LogLevel.INFO.getValue();

    Logger( String name ) {
        this.name = name;
    }

    /**
     * @param level the new level, a value of {@link LogLevel}
     */
    public void setLogLevel( int level ) {
        this.level = level;
    }

    /**
     * @return true if debug messages are written
     */
    public boolean isDebug() {
        return level >= LogLevel.DEBUG.getValue();
    }

    /**
     * @return true if info messages are written
     */
    public boolean isInfo() {
        return level >= LogLevel.INFO.getValue();
    }

    /**
     * @return true if warnings are written
     */
    public boolean isWarning() {
        return level >= WARN;
    }

    /**
     * @return true if errors are written
     */
    public boolean isError() {
        return level >= LogLevel.ERROR.getValue();
    }

    /**
     * Writes a message that is always shown, whatever the level.
     * @param msg the message or a Throwable
     */
    public void fatal( Object msg ) {
        write( "FATAL", msg );
    }

    /**
     * Writes a status message that is always shown, whatever the level.
     * @param msg the message or a Throwable
     */
    public void status( Object msg ) {
        write( "STATUS", msg );
    }

    /**
     * @param msg the message or a Throwable
     */
    public void error( Object msg ) {
        if( isError() ) {
            write( "ERROR", msg );
        }
    }

    /**
     * @param msg the message or a Throwable
     */
    public void warn( Object msg ) {
        if( isWarning() ) {
            write( "WARN", msg );
        }
    }

    /**
     * @param msg the message or a Throwable
     */
    public void info( Object msg ) {
        if( isInfo() ) {
            write( "INFO", msg );
        }
    }

    /**
     * @param msg the message or a Throwable
     */
    public void debug( Object msg ) {
        if( isDebug() ) {
            write( "DEBUG", msg );
        }
    }

    private void write( String levelName, Object msg ) {
        PrintStream out = LogManager.getLogStream();
        String time = LocalDateTime.now().format( TIME );
        synchronized( out ) {
            out.println( time + " " + levelName + " [" + name + "] " + msg );
            if( msg instanceof Throwable ) {
                ((Throwable)msg).printStackTrace( out );
            }
            out.flush();
        }
    }
}
