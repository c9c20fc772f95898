// Stand-in for the platform's com.inet.search.index.SearchResultHolder, written from its callers in this tree.
package com.inet.search.index;

import com.inet.search.command.SearchCondition;

/**
 * Collects the hits of a condition.
 *
 * @param <ID> the type of the ids
 * @param <V> the type of what the holder records about each hit
 */
public interface SearchResultHolder<ID, V> {

    /**
     * Adds a hit.
     * @param id the id that matched
     * @param exact true if the token matched a whole value, false for a partial match
     * @param tag the key of the tag that matched
     * @param token the token that matched
     * @param condition the condition that is searched
     */
    void add( ID id, boolean exact, String tag, String token, SearchCondition condition );
}
