// Stand-in for the platform's com.inet.thread.job.Job, written from its callers in this tree.
package com.inet.thread.job;

import java.util.concurrent.Callable;

/**
 * Work that the job manager runs on a thread of its own.
 * @param <T> the type of the result
 */
public interface Job<T> extends Callable<T> {

    /**
     * Ends the work before it is done. Called from another thread while {@link #call()} may be running.
     * @param terminatedBy who ends it
     */
    void terminate( TerminatedBy terminatedBy );
}
