// Stand-in for the platform's com.inet.search.tokenizers.GuidTokenizer, written from its callers in this tree.
package com.inet.search.tokenizers;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One token per id: the text form of a GUID (or of each GUID in a collection), kept whole.
 */
public enum GuidTokenizer implements SearchTokenizer {

    /** the shared instance */
    INSTANCE;

    @Override
    public Set<String> tokens( Object value, int type ) {
        if( value == null || type == 0 ) {
            return Collections.emptySet();
        }
        if( value instanceof Collection ) {
            Set<String> tokens = new LinkedHashSet<>();
            for( Object element : (Collection<?>)value ) {
                tokens.addAll( tokens( element, type ) );
            }
            return tokens;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? Collections.emptySet() : Collections.singleton( text );
    }
}
