// Stand-in for the platform's com.inet.search.AbstractSearchDataCache, written from its callers in this tree.
package com.inet.search;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The source of a search index: iterates the ids of all entries and gives each entry's values by tag key.
 * Subclasses tell the registered listeners about every change.
 *
 * @param <ID> the type of the entry ids
 */
public abstract class AbstractSearchDataCache<ID> implements Iterable<ID> {

    private final CopyOnWriteArrayList<SearchDataCacheChangeListener<ID>> listeners = new CopyOnWriteArrayList<>();

    /**
     * The values of one entry by tag key.
     * @param id the id of the entry
     * @return the values, or null if the entry does not exist
     */
    public abstract Map<String, Object> getCacheEntry( ID id );

    /**
     * Registers a listener (the index engine does this when the cache is set as its data).
     * @param listener the listener
     */
    public void addListener( SearchDataCacheChangeListener<ID> listener ) {
        listeners.addIfAbsent( listener );
    }

    /**
     * The registered listeners.
     * @return a snapshot of the listeners
     */
    @SuppressWarnings( "unchecked" )
    protected SearchDataCacheChangeListener<ID>[] getListeners() {
        return listeners.toArray( new SearchDataCacheChangeListener[0] );
    }
}
