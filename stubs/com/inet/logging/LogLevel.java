// Stand-in for the platform's com.inet.logging.LogLevel, written from its callers in this tree.
package com.inet.logging;

/**
 * The levels of the loggers; a logger writes the messages whose level value is at most its own.
 */
public enum LogLevel {
    ERROR( 1 ), INFO( 3 ), DEBUG( 4 );

    private final int value;

    private LogLevel( int value ) {
        this.value = value;
    }

    /**
     * @return the number of this level, as {@link Logger#setLogLevel(int)} takes it
     */
    public int getValue() {
        return value;
    }
}
