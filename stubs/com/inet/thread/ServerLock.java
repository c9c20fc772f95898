// Stand-in for the platform's com.inet.thread.ServerLock, written from its callers in this tree.
package com.inet.thread;

/**
 * A held lock; closing it releases the lock.
 */
public interface ServerLock extends AutoCloseable {

    /**
     * Releases the lock.
     */
    @Override
    void close();
}
