// Stand-in for the platform's com.inet.thread.timer.DefaultTimerTask, written from its callers in this tree.
package com.inet.thread.timer;

import java.util.TimerTask;

import com.inet.logging.LogManager;

/**
 * A task for the {@link DefaultTimer}; an error of a run is logged and the next runs still take place.
 */
public abstract class DefaultTimerTask extends TimerTask {

    /**
     * The work of one run.
     * @throws Throwable if the run fails
     */
    public abstract void runImpl() throws Throwable;

    @Override
    public final void run() {
        try {
            runImpl();
        } catch( Throwable th ) {
            LogManager.getApplicationLogger().error( th );
        }
    }
}
