// Stand-in for the platform's com.inet.search.tokenizers.PhoneNumberTokenizer, written from its callers in this tree.
package com.inet.search.tokenizers;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Phone numbers: the digits of the whole number without blanks and separators (a leading + kept as 00), and the
 * groups as written, so that "+49 30 1234-5" is found by "0049301234", "30" and "1234".
 */
public class PhoneNumberTokenizer implements SearchTokenizer {

    @Override
    public Set<String> tokens( Object value, int type ) {
        return TextSearchTokenizer.tokens( value, type, number -> {
            String text = number.trim();
            Set<String> tokens = new LinkedHashSet<>();
            StringBuilder digits = new StringBuilder();
            if( text.startsWith( "+" ) ) {
                digits.append( "00" );
            }
            for( int i = 0; i < text.length(); i++ ) {
                char c = text.charAt( i );
                if( Character.isDigit( c ) ) {
                    digits.append( c );
                }
            }
            if( digits.length() > 0 ) {
                tokens.add( digits.toString() );
            }
            tokens.addAll( TextSearchTokenizer.split( text ) );
            return tokens;
        } );
    }
}
