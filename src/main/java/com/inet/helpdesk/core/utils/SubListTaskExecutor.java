package com.inet.helpdesk.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs a task for consecutive sub lists of a list, e.g. to keep the IN lists of SQL statements below the
 * limit of the database.
 */
public class SubListTaskExecutor
{
    /**
     * A task for one sub list.
     *
     * @param <T> the type of the list entries
     */
    @FunctionalInterface
    public interface SubListExecutionTask<T>
    {
        /**
         * @param subList the sub list, not empty
         * @throws Exception if the task fails
         */
        void execute( List<T> subList ) throws Exception;
    }

    /**
     * Runs the task for each sub list, one after another. The first failure ends the run.
     *
     * @param list the list
     * @param subListSize the maximum size of a sub list
     * @param task the task
     * @param <T> the type of the list entries
     * @throws Exception the exception of the failed task, as thrown
     */
    public <T> void executeForEachSubList( List<T> list, int subListSize, SubListExecutionTask<T> task ) throws Exception
    {
        // subListSize must be at least 1, because with 0 the split never advances. For an empty
        // list the task never runs.
        for( List<T> subList : split( list, subListSize ) )
        {
            task.execute( subList );
        }
    }

    /**
     * Runs the task for each sub list in parallel threads if the list holds at least minSizeForParallel
     * entries, else one after another. Returns when all tasks have finished.
     *
     * @param list the list
     * @param subListSize the maximum size of a sub list
     * @param task the task, must be safe to run in parallel
     * @param minSizeForParallel the size of the list from which the sub lists run in parallel
     * @param <T> the type of the list entries
     * @throws Exception the exception of the first failed task, as thrown
     */
    public <T> void executeParallelForEachSubList( List<T> list, int subListSize, SubListExecutionTask<T> task, int minSizeForParallel ) throws Exception
    {
        List<List<T>> subLists = split( list, subListSize );
        // Also sequential when there is only one sub list, since a second thread would have
        // nothing to do.
        if( list.size() < minSizeForParallel || subLists.size() < 2 )
        {
            executeForEachSubList( list, subListSize, task );
            return;
        }
        // No more threads than sub lists or processors, e.g. 3 sub lists on 8 processors give 3
        // threads.
        ExecutorService executor = Executors.newFixedThreadPool( Math.min( subLists.size(), Runtime.getRuntime().availableProcessors() ) );
        try
        {
            List<Future<Void>> futures = new ArrayList<>();
            for( List<T> subList : subLists )
            {
                futures.add( executor.submit( () -> {
                    task.execute( subList );
                    return null;
                } ) );
            }
            // Waits in submit order, so the exception thrown is that of the first failed sub list
            // in list order, not the one that failed earliest in time.
            for( Future<Void> future : futures )
            {
                try
                {
                    future.get();
                }
                catch( ExecutionException e )
                {
                    Throwable cause = e.getCause();
                    if( cause instanceof Exception )
                    {
                        throw (Exception)cause;
                    }
                    // A Callable declares only Exception, so any other cause is an Error.
                    throw (Error)cause;
                }
            }
        }
        finally
        {
            // Also reached on failure. It interrupts tasks still running and drops those not yet
            // started, so some sub lists may be handled only partly or not at all.
            executor.shutdownNow();
        }
    }

    private static <T> List<List<T>> split( List<T> list, int subListSize )
    {
        List<List<T>> subLists = new ArrayList<>();
        for( int start = 0; start < list.size(); start += subListSize )
        {
            // Sub lists are views of list, which must not change structurally until all tasks are
            // done. Example: 7 entries with size 3 give [0,3), [3,6), [6,7).
            subLists.add( list.subList( start, Math.min( list.size(), start + subListSize ) ) );
        }
        return subLists;
    }
}
