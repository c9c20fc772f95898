// Stand-in for the platform's com.inet.search.tokenizers.GuidTokenizer, written from its callers in this tree.
package com.inet.search.tokenizers;

import java.util.Set;

/**
 * One token per id: the text form of a GUID (or of each GUID in a collection), kept whole.
 */
public enum GuidTokenizer implements SearchTokenizer {

    /** the shared instance */
    INSTANCE;

    @Override
    public Set<String> tokens( Object value, int type ) {
        return new NoTokenTokenizer().tokens( value, type );
    }
}
