// Stand-in for the platform's com.inet.thread.job.manager.JobStore, written from its callers in this tree.
package com.inet.thread.job.manager;

import java.util.Map;
import java.util.WeakHashMap;

import com.inet.thread.job.Job;

/**
 * What the job manager keeps about a job: its progress.
 */
public class JobStore {

    private static final Map<Job<?>, JobStore> STORES = new WeakHashMap<>();

    private final JobProgressUpdater           progressUpdater = new JobProgressUpdater();

    /**
     * Takes the progress of a job, in percent.
     */
    public static class JobProgressUpdater {

        private volatile int progress;

        /**
         * @param percent the progress, 0 to 100
         */
        public void updateProgress( int percent ) {
            progress = Math.max( 0, Math.min( 100, percent ) );
        }
    }

    /**
     * The store of the given job.
     * @param job the job
     * @return its store, created on first use
     */
    public static JobStore get( Job<?> job ) {
        synchronized( STORES ) {
            return STORES.computeIfAbsent( job, j -> new JobStore() );
        }
    }

    /**
     * @return the receiver of the job's progress
     */
    public JobProgressUpdater getJobProgressUpdater() {
        return progressUpdater;
    }
}
