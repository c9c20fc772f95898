// Stand-in for the platform's com.inet.search.tokenizers.NoTokenTokenizer, written from its callers in this tree.
package com.inet.search.tokenizers;

import java.util.Collections;
import java.util.Set;

/**
 * Keeps the whole value as one token (a collection: one token per element).
 */
public class NoTokenTokenizer implements SearchTokenizer {

    @Override
    public Set<String> tokens( Object value, int type ) {
        return TextSearchTokenizer.tokens( value, type, text -> text.trim().isEmpty() ? Collections.emptySet() : Collections.singleton( text.trim() ) );
    }
}
