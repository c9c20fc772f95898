// Stand-in for the platform's com.inet.search.tokenizers.CollectionSearchTokenizer, written from its callers in this tree.
package com.inet.search.tokenizers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * One token per element of a collection (or array); a single value is one token.
 */
public class CollectionSearchTokenizer implements SearchTokenizer {

    @Override
    public Set<String> tokens( Object value, int type ) {
        return TextSearchTokenizer.tokens( value instanceof Object[] ? Arrays.asList( (Object[])value ) : value, type, Collections::singleton );
    }
}
