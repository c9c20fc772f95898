// Stand-in for the platform's com.inet.thread.EventDispatcher, written from its callers in this tree.
package com.inet.thread;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Hands events to registered listeners, in the order of registration. By default on the calling thread;
 * otherwise on an executor, one event after the other or side by side.
 * @param <L> the type of the listeners
 */
public class EventDispatcher<L> {

    private final List<L>              listeners = new CopyOnWriteArrayList<>();

    private final boolean              synchronous;

    private final boolean              parallel;

    private final Executor             executor;

    private final ArrayDeque<Runnable> queue     = new ArrayDeque<>();

    private boolean                    running;

    /**
     * Dispatches on the calling thread.
     */
    public EventDispatcher() {
        this( true, false, null );
    }

    /**
     * @param synchronous true: events run on the calling thread; false: on the executor
     * @param parallel on the executor, true: events run side by side; false: one after the other, in order
     * @param executor where events run if not synchronous
     */
    public EventDispatcher( boolean synchronous, boolean parallel, Executor executor ) {
        this.synchronous = synchronous || executor == null;
        this.parallel = parallel;
        this.executor = executor;
    }

    /**
     * @param listener the listener to add
     */
    public void registerListener( L listener ) {
        listeners.add( listener );
    }

    /**
     * @param listener the listener to remove
     */
    public void unregisterListener( L listener ) {
        listeners.remove( listener );
    }

    /**
     * Hands an event to every listener.
     * @param event what to do with each listener
     */
    public void dispatchEvent( Consumer<L> event ) {
        dispatchEvent( () -> listeners.forEach( event ) );
    }

    /**
     * Runs an event.
     * @param event the event
     */
    public void dispatchEvent( Runnable event ) {
        if( synchronous ) {
            event.run();
        } else if( parallel ) {
            executor.execute( event );
        } else {
            synchronized( queue ) {
                queue.add( event );
                if( running ) {
                    return;
                }
                running = true;
            }
            executor.execute( this::runQueue );
        }
    }

    private void runQueue() {
        while( true ) {
            Runnable next;
            synchronized( queue ) {
                next = queue.poll();
                if( next == null ) {
                    running = false;
                    return;
                }
            }
            try {
                next.run();
            } catch( RuntimeException e ) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException( Thread.currentThread(), e );
            }
        }
    }
}
