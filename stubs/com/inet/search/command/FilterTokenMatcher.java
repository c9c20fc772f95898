// Stand-in for the platform's com.inet.search.command.FilterTokenMatcher, written from its callers in this tree.
package com.inet.search.command;

import java.util.function.Predicate;

/**
 * A typed tag:value that filters the ids of a search.
 *
 * @param <ID> the type of the ids
 */
public interface FilterTokenMatcher<ID> extends TokenMatcher {

    /**
     * @param value the typed value
     * @return the filter, null if the value is not valid (then nothing matches)
     */
    Predicate<ID> createSearchFilter( String value );
}
