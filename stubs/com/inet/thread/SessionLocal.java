// Stand-in for the platform's com.inet.thread.SessionLocal, written from its callers in this tree.
package com.inet.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * A value per session. The session of a thread is the work it does until it is removed from it with
 * {@link #allRemoveThreadFromSession()}; then all its session values are gone.
 * @param <T> the type of the value
 */
public class SessionLocal<T> {

    private static final ThreadLocal<Map<SessionLocal<?>, Object>> VALUES = ThreadLocal.withInitial( HashMap::new );

    /**
     * @return the value in the current session, or null
     */
    @SuppressWarnings( "unchecked" )
    public T get() {
        return (T)VALUES.get().get( this );
    }

    /**
     * @param value the value in the current session
     */
    public void set( T value ) {
        VALUES.get().put( this, value );
    }

    /**
     * Ends the session of the current thread: every session value of this thread is removed.
     */
    public static void allRemoveThreadFromSession() {
        VALUES.remove();
    }
}
