// Stand-in for the platform's com.inet.search.tokenizers.NoTokenTokenizer, written from its callers in this tree.
package com.inet.search.tokenizers;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the whole value as one token (a collection: one token per element).
 */
public class NoTokenTokenizer implements SearchTokenizer {

    @Override
    public Set<String> tokens( Object value, int type ) {
        if( value == null || type == 0 ) {
            return Collections.emptySet();
        }
        Set<String> tokens = new LinkedHashSet<>();
        if( value instanceof Collection ) {
            for( Object element : (Collection<?>)value ) {
                if( element != null && !element.toString().trim().isEmpty() ) {
                    tokens.add( element.toString().trim() );
                }
            }
        } else if( !value.toString().trim().isEmpty() ) {
            tokens.add( value.toString().trim() );
        }
        return tokens;
    }
}
