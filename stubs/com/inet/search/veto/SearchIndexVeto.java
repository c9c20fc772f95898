// Stand-in for the platform's com.inet.search.veto.SearchIndexVeto, written from its callers in this tree.
package com.inet.search.veto;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import com.inet.search.index.IndexSearchEngine;

/**
 * Keeps track of the search indexes that are still being built. The host hands one instance to the user and group
 * manager factories; their engines register here and report when their index is built. {@link SearchIndexVetoPower}
 * holds the start-up until all are built.
 */
public class SearchIndexVeto {

    private final Set<IndexSearchEngine<?>> building = Collections.newSetFromMap( new IdentityHashMap<>() );

    /**
     * An index starts to be built.
     * @param index the index
     */
    public synchronized void indexStarted( IndexSearchEngine<?> index ) {
        building.add( index );
    }

    /**
     * An index is built.
     * @param index the index
     */
    public synchronized void indexFinished( IndexSearchEngine<?> index ) {
        building.remove( index );
        notifyAll();
    }

    /**
     * @return the number of indexes still being built
     */
    public synchronized int getRunningCount() {
        return building.size();
    }

    /**
     * Waits until no index is being built.
     * @throws InterruptedException if interrupted while waiting
     */
    public synchronized void awaitIndexes() throws InterruptedException {
        while( !building.isEmpty() ) {
            wait( 1000 );
        }
    }
}
