// Stand-in for the platform's com.inet.search.tokenizers.EmailAddressTokenizer, written from its callers in this tree.
package com.inet.search.tokenizers;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * E-mail addresses: every address as a whole (without display name and brackets) and its words, so that
 * "smith" and "smith@example.com" both find "John Smith &lt;smith@example.com&gt;".
 */
public class EmailAddressTokenizer implements SearchTokenizer {

    @Override
    public Set<String> tokens( Object value, int type ) {
        return TextSearchTokenizer.tokens( value, type, text -> {
            Set<String> tokens = new LinkedHashSet<>();
            for( String part : text.split( "[,;\\s<>\"]+" ) ) {
                if( part.indexOf( '@' ) > 0 ) {
                    tokens.add( part );
                }
            }
            tokens.addAll( TextSearchTokenizer.split( text ) );
            return tokens;
        } );
    }
}
