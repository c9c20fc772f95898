// Stand-in for the platform's com.inet.search.index.IndexerStatus, written from its callers in this tree.
package com.inet.search.index;

/**
 * How far the indexing of an engine is: whether it runs, how many entries are in the index and how many are to be
 * indexed.
 */
public class IndexerStatus {

    private final String name;

    private final boolean running;

    private final long indexed;

    private final long toBeIndexed;

    /**
     * @param name the name of the index
     * @param running whether indexing runs
     * @param indexed the number of entries in the index
     * @param toBeIndexed the number of entries to index
     */
    public IndexerStatus( String name, boolean running, long indexed, long toBeIndexed ) {
        this.name = name;
        this.running = running;
        this.indexed = indexed;
        this.toBeIndexed = toBeIndexed;
    }

    @Override
    public String toString() {
        return name + (running ? " indexing " : " ready ") + indexed + "/" + toBeIndexed;
    }
}
