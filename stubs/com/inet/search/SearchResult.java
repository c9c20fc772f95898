// Stand-in for the platform's com.inet.search.SearchResult, written from its callers in this tree.
package com.inet.search;

import java.util.List;

/**
 * The hits of a search in the order of their score.
 *
 * @param <ID> the type of the ids
 */
public class SearchResult<ID> {

    private final List<SearchResultEntry<ID>> entries;

    private final boolean partialResult;

    /**
     * @param entries the hits
     * @param partialResult true if the result limit cut the hits or the search was cancelled
     */
    public SearchResult( List<SearchResultEntry<ID>> entries, boolean partialResult ) {
        this.entries = entries;
        this.partialResult = partialResult;
    }

    /**
     * @return the hits
     */
    public List<SearchResultEntry<ID>> getEntries() {
        return entries;
    }

    /**
     * @return true if there are more hits than given
     */
    public boolean isPartialResult() {
        return partialResult;
    }
}
