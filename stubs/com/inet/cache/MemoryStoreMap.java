// Stand-in for the platform's com.inet.cache.MemoryStoreMap, written from its callers in this tree.
package com.inet.cache;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread safe map for caches whose entries expire after a timeout. Without a timeout nothing expires.
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class MemoryStoreMap<K, V> extends AbstractMap<K, V> {

    private final ConcurrentHashMap<K, Slot<V>> map = new ConcurrentHashMap<>();

    private volatile long                       timeoutMillis;

    private volatile boolean                    refreshOnAccess;

    private volatile long                       lastPurge;

    private static final class Slot<V> {

        private final V       value;

        private volatile long lastUse = System.currentTimeMillis();

        private Slot( V value ) {
            this.value = value;
        }
    }

    /**
     * Sets when entries expire.
     * @param seconds the timeout in seconds, 0 or less for never
     * @param refreshOnAccess true: the timeout starts again with every read of an entry; false: it runs from
     *            the time the entry was put
     */
    public void setTimeout( int seconds, boolean refreshOnAccess ) {
        this.timeoutMillis = seconds > 0 ? seconds * 1000L : 0;
        this.refreshOnAccess = refreshOnAccess;
    }

    private boolean isExpired( Slot<V> slot, long now ) {
        return timeoutMillis > 0 && now - slot.lastUse > timeoutMillis;
    }

    private Slot<V> slot( Object key ) {
        Slot<V> slot = map.get( key );
        if( slot == null ) {
            return null;
        }
        long now = System.currentTimeMillis();
        if( isExpired( slot, now ) ) {
            map.remove( key, slot );
            return null;
        }
        if( refreshOnAccess ) {
            slot.lastUse = now;
        }
        return slot;
    }

    @Override
    public V get( Object key ) {
        Slot<V> slot = slot( key );
        return slot == null ? null : slot.value;
    }

    @Override
    public boolean containsKey( Object key ) {
        return slot( key ) != null;
    }

    @Override
    public V put( K key, V value ) {
        purgeExpired();
        Slot<V> old = map.put( key, new Slot<>( value ) );
        return old == null ? null : old.value;
    }

    @Override
    public V remove( Object key ) {
        Slot<V> old = map.remove( key );
        return old == null ? null : old.value;
    }

    @Override
    public void clear() {
        map.clear();
    }

    /**
     * Removes the expired entries, at most once a second.
     */
    private void purgeExpired() {
        long now = System.currentTimeMillis();
        if( timeoutMillis <= 0 || now - lastPurge < 1000 ) {
            return;
        }
        lastPurge = now;
        map.entrySet().removeIf( e -> isExpired( e.getValue(), now ) );
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {

            @Override
            public int size() {
                purgeExpired();
                return map.size();
            }

            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                Iterator<Map.Entry<K, Slot<V>>> it = map.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {

                    private Map.Entry<K, Slot<V>> next = advance();

                    private Map.Entry<K, Slot<V>> advance() {
                        long now = System.currentTimeMillis();
                        while( it.hasNext() ) {
                            Map.Entry<K, Slot<V>> e = it.next();
                            if( !isExpired( e.getValue(), now ) ) {
                                return e;
                            }
                        }
                        return null;
                    }

                    private K lastKey;

                    @Override
                    public boolean hasNext() {
                        return next != null;
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        if( next == null ) {
                            throw new NoSuchElementException();
                        }
                        Map.Entry<K, V> result = new SimpleImmutableEntry<>( next.getKey(), next.getValue().value );
                        lastKey = next.getKey();
                        next = advance();
                        return result;
                    }

                    @Override
                    public void remove() {
                        if( lastKey == null ) {
                            throw new IllegalStateException();
                        }
                        map.remove( lastKey );
                        lastKey = null;
                    }
                };
            }
        };
    }
}
