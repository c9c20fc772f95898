// Stand-in for the platform's com.inet.plugin.veto.VetoSemaphore, written from its callers in this tree.
package com.inet.plugin.veto;

import java.util.concurrent.CountDownLatch;

import com.inet.classloader.I18nMessages;

/**
 * A running veto: holds its progress and message until it is completed.
 */
public class VetoSemaphore
{
    private final I18nMessages   msg;

    private final CountDownLatch done = new CountDownLatch( 1 );

    private volatile String      key;

    private volatile Object[]    params = new Object[0];

    private volatile int         percentage;

    /**
     * @param msg the messages that resolve the status keys
     */
    public VetoSemaphore( I18nMessages msg )
    {
        this.msg = msg;
    }

    /**
     * @param key the message key
     * @param params the message parameters
     */
    public void setStatusMessage( String key, Object... params )
    {
        this.params = params;
        this.key = key;
    }

    /**
     * @param percentage the progress in percent
     */
    public void setStatusPercentage( int percentage )
    {
        this.percentage = percentage;
    }

    /**
     * Ends the veto.
     * @param error the error that ended it, null if it ended normally; the caller reports it, the start goes on
     */
    public void complete( Throwable error )
    {
        done.countDown();
    }

    /**
     * Waits until the veto is completed.
     * @throws InterruptedException if interrupted while waiting
     */
    public void await() throws InterruptedException
    {
        done.await();
    }

    /**
     * @return true if completed
     */
    public boolean isCompleted()
    {
        return done.getCount() == 0;
    }

    /**
     * @return the current status
     */
    public VetoStatus getStatus()
    {
        String k = key;
        return new VetoStatus( k == null ? null : msg.getMsg( k, params ), percentage );
    }
}
