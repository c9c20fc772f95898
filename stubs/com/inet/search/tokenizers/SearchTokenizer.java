// Stand-in for the platform's com.inet.search.tokenizers.SearchTokenizer, written from its callers in this tree.
package com.inet.search.tokenizers;

import java.util.Set;

/**
 * Cuts a value into the tokens under which the index finds it.
 */
@FunctionalInterface
public interface SearchTokenizer {

    /**
     * @param value the value, may be null
     * @param type bit mask: 1 the tokens of the value itself, 2 the tokens of its readable form
     * @return the tokens, never null
     */
    Set<String> tokens( Object value, int type );
}
