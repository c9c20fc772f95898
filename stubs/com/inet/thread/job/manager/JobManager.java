// Stand-in for the platform's com.inet.thread.job.manager.JobManager, written from its callers in this tree.
package com.inet.thread.job.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.inet.thread.SessionLocal;
import com.inet.thread.job.Job;
import com.inet.thread.job.TerminatedBy;

/**
 * Runs jobs each on a thread of its own and can end them.
 */
public class JobManager {

    private static final JobManager    INSTANCE = new JobManager();

    private final ExecutorService      executor = Executors.newCachedThreadPool( r -> {
                                                    Thread thread = new Thread( r, "JobManager" );
                                                    thread.setDaemon( true );
                                                    return thread;
                                                } );

    private final Map<UUID, Job<?>>    running  = new ConcurrentHashMap<>();

    /**
     * What the manager gives back for a submitted job.
     * @param <T> the type of the result
     */
    public static class JobSubmitData<T> {

        private final UUID                 uuid;

        private final CompletableFuture<T> future;

        private JobSubmitData( UUID uuid, CompletableFuture<T> future ) {
            this.uuid = uuid;
            this.future = future;
        }

        /**
         * @return the id of the job
         */
        public UUID getUuid() {
            return uuid;
        }

        /**
         * @return completes with the result of the job
         */
        public CompletableFuture<T> getFuture() {
            return future;
        }
    }

    /**
     * @return the job manager
     */
    public static JobManager instance() {
        return INSTANCE;
    }

    /**
     * Starts the job on a thread of its own.
     * @param job the job
     * @param <T> the type of the result
     * @return its id and future
     */
    public <T> JobSubmitData<T> submitManagedJob( Job<T> job ) {
        UUID uuid = UUID.randomUUID();
        CompletableFuture<T> future = new CompletableFuture<>();
        running.put( uuid, job );
        executor.execute( () -> {
            try {
                future.complete( job.call() );
            } catch( Throwable th ) {
                future.completeExceptionally( th );
            } finally {
                running.remove( uuid );
                SessionLocal.allRemoveThreadFromSession();
            }
        } );
        return new JobSubmitData<>( uuid, future );
    }

    /**
     * Ends the running job with the given id.
     * @param uuid the id of the job
     */
    public void terminateJob( UUID uuid ) {
        Job<?> job = running.get( uuid );
        if( job != null ) {
            job.terminate( TerminatedBy.JobManager );
        }
    }
}
