// Stand-in for the platform's com.inet.thread.timer.DefaultTimer, written from its callers in this tree.
package com.inet.thread.timer;

import java.util.Timer;

/**
 * The shared timer of the server; its thread does not keep the server alive.
 */
public class DefaultTimer {

    private static final DefaultTimer INSTANCE = new DefaultTimer();

    private final Timer               timer    = new Timer( "DefaultTimer", true );

    /**
     * @return the shared timer
     */
    public static DefaultTimer getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the task again and again.
     * @param task the task
     * @param delay milliseconds before the first run
     * @param period milliseconds from the start of one run to the start of the next
     */
    public void scheduleAtFixedRate( DefaultTimerTask task, long delay, long period ) {
        timer.scheduleAtFixedRate( task, delay, period );
    }
}
