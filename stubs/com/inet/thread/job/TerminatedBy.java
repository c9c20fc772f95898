// Stand-in for the platform's com.inet.thread.job.TerminatedBy, written from its callers in this tree.
package com.inet.thread.job;

/**
 * Who ends a job before it is done.
 */
public enum TerminatedBy {
    /** the job manager, on request */
    JobManager
}
