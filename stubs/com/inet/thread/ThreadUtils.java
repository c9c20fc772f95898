// Stand-in for the platform's com.inet.thread.ThreadUtils, written from its callers in this tree.
package com.inet.thread;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Named locks and thread helpers.
 */
public class ThreadUtils {

    private static final ConcurrentHashMap<Object, NamedRef> SEMAPHORES = new ConcurrentHashMap<>();

    private static final ReferenceQueue<Semaphore>           CLEARED    = new ReferenceQueue<>();

    /**
     * A re-entrant lock for a key. The same key gives the same semaphore as long as anybody refers to it; it
     * is forgotten when nobody does any more.
     */
    public static final class Semaphore implements AutoCloseable {

        private final ReentrantLock lock = new ReentrantLock();

        private final Object        name;

        private Semaphore( Object name ) {
            this.name = name;
        }

        /**
         * Ends this use of the semaphore. Nothing is held by it: a semaphore is forgotten once nobody refers
         * to it.
         */
        @Override
        public void close() {
            // nothing to release
        }

        @Override
        public String toString() {
            return "Semaphore " + name;
        }
    }

    private static final class NamedRef extends WeakReference<Semaphore> {

        private final Object name;

        NamedRef( Semaphore semaphore ) {
            super( semaphore, CLEARED );
            this.name = semaphore.name;
        }
    }

    /**
     * The semaphore of the given key.
     * @param name the key, e.g. a name
     * @return the semaphore, the same object for equal keys while anybody refers to it
     */
    public static Semaphore getSemaphore( Object name ) {
        for( NamedRef ref; (ref = (NamedRef)CLEARED.poll()) != null; ) {
            SEMAPHORES.remove( ref.name, ref );
        }
        Semaphore[] result = new Semaphore[1];
        SEMAPHORES.compute( name, ( key, ref ) -> {
            result[0] = ref == null ? null : ref.get();
            if( result[0] != null ) {
                return ref;
            }
            result[0] = new Semaphore( key );
            return new NamedRef( result[0] );
        } );
        return result[0];
    }

    /**
     * Waits for the semaphore and holds it until the returned lock is closed. The same thread can hold it
     * more than once. The lock keeps the semaphore, and so its name, in use until it is closed.
     * @param semaphore the semaphore
     * @return the held lock
     */
    public static ServerLock getLock( Semaphore semaphore ) {
        semaphore.lock.lock();
        return () -> semaphore.lock.unlock();
    }

    /**
     * Waits for the semaphore of the given name, see {@link #getLock(Semaphore)}.
     * @param name the name
     * @return the held lock
     */
    public static ServerLock getLock( String name ) {
        return getLock( getSemaphore( name ) );
    }

    /**
     * Takes the semaphore if it is free or held by this thread.
     * @param semaphore the semaphore
     * @return the held lock, or null if another thread holds the semaphore
     */
    public static ServerLock tryLock( Semaphore semaphore ) {
        if( !semaphore.lock.tryLock() ) {
            return null;
        }
        return () -> semaphore.lock.unlock();
    }

    /**
     * Whether the current thread is the event dispatch thread of a graphical user interface, which must
     * never wait.
     * @return true on the GUI thread
     */
    public static boolean isGuiThread() {
        return !GraphicsEnvironment.isHeadless() && EventQueue.isDispatchThread();
    }

    /**
     * Interrupts the thread and waits up to a second for it to end.
     * @param thread the thread
     */
    public static void stopThread( Thread thread ) {
        if( thread == null || !thread.isAlive() || thread == Thread.currentThread() ) {
            return;
        }
        thread.interrupt();
        try {
            thread.join( 1000 );
        } catch( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes the stack traces of all threads.
     * @param out the target
     * @throws IOException if writing fails
     */
    public static void threadDump( Writer out ) throws IOException {
        for( ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads( true, true ) ) {
            out.write( '"' + info.getThreadName() + "\" " + info.getThreadState() + '\n' );
            for( StackTraceElement element : info.getStackTrace() ) {
                out.write( "\tat " + element + '\n' );
            }
            out.write( '\n' );
        }
    }
}
