package com.inet.helpdesk.core.utils;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.thread.ThreadUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTransientException;

import javax.annotation.Nonnull;

/**
 * Collection of utility methods around database transactions.
 *
 */
public class DatabaseTransactionUtils
{

    /**
     * default maximum attempts for {@link #executeWithToleranceOfTransientExceptions(ExecutableWithToleranceOfTransientExceptions)}
     */
    public static final int DEFAULT_SQLTRANSIENT_MAXATTEMPTS = 10;

    /**
     * default time to sleep between attempts for
     * {@link #executeWithToleranceOfTransientExceptions(ExecutableWithToleranceOfTransientExceptions)}
     */
    public static final int DEFAULT_SQLTRANSIENT_SLEEP_BETWEEN_ATTEMPTS = 100;

    /**
     * Executes the {@link ExecutableAsTransaction} as a single (and new) database transaction.
     * In case the current thread has open database transactions, the given {@link ExecutableAsTransaction} will
     * still be run in a new and separate transaction.
     *
     * @see ConnectionFactory#setCurrentConnectionWithTransaction(Connection)
     * @param connectionFactory
     *            to obtain a database connection
     * @param executable
     *            to be run within a transaction
     * @return the unchanged return value of {@link ExecutableAsTransaction#execute(Connection)}.
     * @throws SQLException
     *             in case {@link ExecutableAsTransaction#execute(Connection)} throws said exception.
     */
    public static <R> R executeAsTransaction( ConnectionFactory connectionFactory, ExecutableAsTransaction<R> executable )
        throws SQLException
    {
        // The connection is closed by the overload only if it opens the transaction, i.e. if
        // auto-commit was on.
        Connection con = connectionFactory.getConnection();
        return executeAsTransaction( con, executable );
    }

    /**
     * Executes the {@link ExecutableAsTransaction} as a single (and new) database transaction.
     * In case the current thread has open database transactions, the given {@link ExecutableAsTransaction} will
     * still be run in a new and separate transaction.
     *
     * @see ConnectionFactory#setCurrentConnectionWithTransaction(Connection)
     * @param con
     *            the connection to run the {@link ExecutableAsTransaction} (inside the same transaction)
     * @param executable
     *            to be run within a transaction
     * @return the unchanged return value of {@link ExecutableAsTransaction#execute(Connection)}.
     * @throws SQLException
     *             in case {@link ExecutableAsTransaction#execute(Connection)} throws said exception.
     */
    public static <R> R executeAsTransaction( Connection con, ExecutableAsTransaction<R> executable )
        throws SQLException
    {
        // Auto-commit off is taken as an outer transaction already open; the executable then joins
        // it, and commit, rollback and close are left to the owner.
        boolean needTransactionHandling = con.getAutoCommit();
        try
        {
            if( needTransactionHandling )
            {
                con.setAutoCommit( false ); // start transaction
                // Registers the connection for this thread so nested calls can find the open
                // transaction.
                ConnectionFactory.setCurrentConnectionWithTransaction( con );
            }
            R result = executable.execute( con );
            if( needTransactionHandling )
            {
                con.commit();
            }
            return result;
        }
        catch( Throwable e )
        {
            if( needTransactionHandling )
            {
                try
                {
                    // A rollback failure is only logged, so the caller sees the original
                    // exception.
                    con.rollback(); // end transaction with rollback
                }
                catch( SQLException ex )
                {
                    // we catch the exception in order to not suppress the primary exception that actually caused a
                    // rollback
                    HDLogger.error( ex );
                }
            }
            throw e;
        }
        finally
        {
            if( needTransactionHandling )
            {
                try
                {
                    // Restored before close so a pooled connection goes back in auto-commit mode.
                    con.setAutoCommit( true ); // back to default
                }
                catch( SQLException ex )
                {
                    // we catch the exception in order to not suppress the primary exception that actually caused a
                    // rollback
                    HDLogger.error( ex );
                }
                try
                {
                    con.close(); // release connection
                }
                catch( SQLException e )
                {
                    // ignore
                }
                // Cleared last, so the thread registration stays valid until the connection is
                // closed.
                ConnectionFactory.setCurrentConnectionWithTransaction( null );
            }
        }
    }


    /**
     * run the given {@link ExecutableWithToleranceOfTransientExceptions} in case it throws an {@link SQLTransientException}
     * 
     * @param executable will be run in case it throws an {@link SQLTransientException}
     * @param maxAttempts 
     * @param timeToSleepBetweenAttemptsInMillis 
     * @return the unchanged return value of
     *         {@link com.inet.helpdesk.core.utils.DatabaseTransactionUtils.ExecutableWithToleranceOfTransientExceptions#execute()}
     * @throws SQLException in case an exception occurs or all attempts to execute failed.
     */
    public static <R> R executeWithToleranceOfTransientExceptions(
        @Nonnull ExecutableWithToleranceOfTransientExceptions<R> executable,
        int maxAttempts,
        int timeToSleepBetweenAttemptsInMillis ) throws SQLException
    {
        // Both limits must be positive; zero would mean no attempt or a busy retry loop.
        if( maxAttempts <= 0 )
        {
            throw new IllegalArgumentException( "maxAttempts must be greater than 0" );
        }
        if( timeToSleepBetweenAttemptsInMillis <= 0 )
        {
            throw new IllegalArgumentException( "timeToSleepBetweenAttemptsInMillis must be greater than 0" );
        }

        int failedAttempts = 0;
        // Ends only by a return or a rethrow.
        while( true )
        {
            try
            {
                return executable.execute();
            }
            catch( Exception ex )
            {
                // Only transient causes are retried; any other exception is rethrown at once on
                // the first attempt.
                if( isOrCausedByTransientException( ex ) )
                {
                    HDLogger.warn( ex );
                    failedAttempts++;
                    // With 10 attempts the executable runs at most 10 times, with 9 sleeps of 100
                    // ms, about 0.9 s of waiting.
                    if( failedAttempts >= maxAttempts )
                    {
                        if( HDLogger.isDebug() )
                        {
                            try
                            {
                                StringWriter out = new StringWriter();
                                // A thread dump is taken only at debug level, to show what held
                                // resources when retries ran out.
                                ThreadUtils.threadDump( out );
                                HDLogger.debug( "Thread on timeout:" );
                                HDLogger.debug( out.toString() );
                            }
                            catch( IOException e )
                            {
                                //ignore
                            }
                        }
                        throw ex;
                    }

                    try
                    {
                        Thread.sleep( timeToSleepBetweenAttemptsInMillis );
                    }
                    catch( InterruptedException ie )
                    {
                        // An interrupt is logged and the retry goes on; the interrupt flag is not
                        // restored.
                        HDLogger.error( ie );
                    }
                }
                else
                {
                    throw ex;
                }
            }
        }
    }

    private static boolean isOrCausedByTransientException( Throwable ex )
    {
        if( ex instanceof SQLTransientException )
        {
            return true;
        }

        // Walks the whole cause chain, so a transient exception wrapped at any depth still counts.
        if( ex.getCause() != null )
        {
            return isOrCausedByTransientException( ex.getCause() );
        }

        return false;
    }

    /**
     * run the given {@link ExecutableWithToleranceOfTransientExceptions} in case it throws an {@link SQLTransientException}
     * 
     * using 10 attempts to sleep 100ms apart from each other
     * 
     * @param executable will be run in case it throws an {@link SQLTransientException}
     * @return the unchanged return value of
     *         {@link com.inet.helpdesk.core.utils.DatabaseTransactionUtils.ExecutableWithToleranceOfTransientExceptions#execute()}
     * @throws SQLException in case an exception occurs or all attempts to execute failed.
     */
    public static <R> R executeWithToleranceOfTransientExceptions( @Nonnull ExecutableWithToleranceOfTransientExceptions<R> executable )
        throws SQLException
    {
        return executeWithToleranceOfTransientExceptions( executable, DEFAULT_SQLTRANSIENT_MAXATTEMPTS, DEFAULT_SQLTRANSIENT_SLEEP_BETWEEN_ATTEMPTS );
    }


    /**
     * This interface is to be used in conjunction with {@link DatabaseTransactionUtils#executeAsTransaction(ConnectionFactory, ExecutableAsTransaction)}.
     * 
     */
    public interface ExecutableAsTransaction<R>
    {

        /**
         * Do stuff with given <tt>connection</tt> in the created transaction.
         * 
         * @param connection
         * @return result
         * @throws SQLException in case sth goes wrong.
         */
        public R execute( Connection connection ) throws SQLException;

    }

    /**
     * This interface is to be used in conjunction with {@link DatabaseTransactionUtils#executeWithToleranceOfTransientExceptions(ExecutableWithToleranceOfTransientExceptions)}
     * 
     */
    public interface ExecutableWithToleranceOfTransientExceptions<R>
    {

        /**
         * Do stuff with with potential to be temporary or transient
         * 
         * @return result
         * @throws SQLException in case sth goes wrong.
         */
        public R execute() throws SQLException;

    }
}
