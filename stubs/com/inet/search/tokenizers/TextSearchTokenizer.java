// Stand-in for the platform's com.inet.search.tokenizers.TextSearchTokenizer, written from its callers in this tree.
package com.inet.search.tokenizers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Cuts text into words: runs of letters and digits. A collection gives the words of all its elements.
 */
public class TextSearchTokenizer implements SearchTokenizer {

    /** the shared instance */
    public static final TextSearchTokenizer DEFAULT = new TextSearchTokenizer();

    private TextSearchTokenizer() {
    }

    @Override
    public Set<String> tokens( Object value, int type ) {
        return tokens( value, type, TextSearchTokenizer::split );
    }

    /**
     * The tokens of a value for the tokenizers of this package: none for null or type 0, for a collection those of
     * all its elements, else those that the function gives for the value's text.
     * @param value the value, may be null
     * @param type the tokenizer type, 0 for none
     * @param textTokens the tokens of the text of a single value
     * @return the tokens
     */
    static Set<String> tokens( Object value, int type, Function<String, Collection<String>> textTokens ) {
        if( value == null || type == 0 ) {
            return Collections.emptySet();
        }
        Set<String> tokens = new LinkedHashSet<>();
        if( value instanceof Collection ) {
            for( Object element : (Collection<?>)value ) {
                tokens.addAll( tokens( element, type, textTokens ) );
            }
        } else {
            tokens.addAll( textTokens.apply( value.toString() ) );
        }
        return tokens;
    }

    /**
     * The words of a text in their order.
     * @param text the text
     * @return the runs of letters and digits
     */
    public static List<String> split( String text ) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( Character.isLetterOrDigit( c ) ) {
                word.append( c );
            } else if( word.length() > 0 ) {
                words.add( word.toString() );
                word.setLength( 0 );
            }
        }
        if( word.length() > 0 ) {
            words.add( word.toString() );
        }
        return words;
    }
}
