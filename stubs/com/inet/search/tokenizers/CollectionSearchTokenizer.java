// Stand-in for the platform's com.inet.search.tokenizers.CollectionSearchTokenizer, written from its callers in this tree.
package com.inet.search.tokenizers;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One token per element of a collection (or array); a single value is one token.
 */
public class CollectionSearchTokenizer implements SearchTokenizer {

    @Override
    public Set<String> tokens( Object value, int type ) {
        if( value == null || type == 0 ) {
            return Collections.emptySet();
        }
        Set<String> tokens = new LinkedHashSet<>();
        if( value instanceof Collection ) {
            for( Object element : (Collection<?>)value ) {
                if( element != null ) {
                    tokens.add( element.toString() );
                }
            }
        } else if( value instanceof Object[] ) {
            for( Object element : (Object[])value ) {
                if( element != null ) {
                    tokens.add( element.toString() );
                }
            }
        } else {
            tokens.add( value.toString() );
        }
        return tokens;
    }
}
