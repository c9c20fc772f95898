// Stand-in for the platform's com.inet.search.tokenizers.EmailAddressTokenizer, written from its callers in this tree.
package com.inet.search.tokenizers;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * E-mail addresses: every address as a whole (without display name and brackets) and its words, so that
 * "smith" and "smith@example.com" both find "John Smith &lt;smith@example.com&gt;".
 */
public class EmailAddressTokenizer implements SearchTokenizer {

    @Override
    public Set<String> tokens( Object value, int type ) {
        if( value == null || type == 0 ) {
            return Collections.emptySet();
        }
        Set<String> tokens = new LinkedHashSet<>();
        if( value instanceof Collection ) {
            for( Object element : (Collection<?>)value ) {
                tokens.addAll( tokens( element, type ) );
            }
            return tokens;
        }
        for( String part : value.toString().split( "[,;\\s<>\"]+" ) ) {
            if( part.indexOf( '@' ) > 0 ) {
                tokens.add( part );
            }
        }
        tokens.addAll( TextSearchTokenizer.split( value.toString() ) );
        return tokens;
    }
}
