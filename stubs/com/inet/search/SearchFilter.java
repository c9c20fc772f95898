// Stand-in for the platform's com.inet.search.SearchFilter, written from its callers in this tree.
package com.inet.search;

/**
 * Rates an object for a search; a score above zero means it passes.
 *
 * @param <T> the type of the rated objects
 */
public interface SearchFilter<T> {

    /**
     * @param object the object to rate
     * @return the score, 0 or less if it does not pass
     */
    int score( T object );
}
