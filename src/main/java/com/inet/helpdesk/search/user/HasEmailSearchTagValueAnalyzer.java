/*
 * Validates values of the hasemail search tag against two fixed word lists and maps them to the
 * standardized strings "1" or "0". Matching ignores case because the input is lowercased before
 * each lookup.
 */
package com.inet.helpdesk.search.user;

import java.util.ArrayList;
import java.util.List;

/**
 * Analyzer for "hasemail" tag values.
 *
 */
public class HasEmailSearchTagValueAnalyzer implements SearchTagValueAnalyzer {

    /** This value is the standardized representation for positive values. */
    public static final String STANDARDIZED_POSITIVE_VALUE = "1";

    /** This value is the standardized representation for negative values. */
    public static final String STANDARDIZED_NEGATIVE_VALUE = "0";
    private static final String INVALID_VALUE_MSG = "Given value is invald.";

    List<String> positiveValues = new ArrayList<String>() {
        {
            add( "yes" );
            add( "1" );
            add( "true" );
        }
    };

    List<String> negativeValues = new ArrayList<String>() {
        {
            add( "no" );
            add( "0" );
            add( "false" );
        }
    };


    @Override
    public boolean isValid(String value) {
        // Both lists hold lowercase entries only, so "YES" or "True" also count as valid.
        return positiveValues.contains( value.toLowerCase() ) || negativeValues.contains( value.toLowerCase() );
    }

    @Override
    public String createStandardizedValueFor(String value) {
        // Positive words are checked first, e.g. "TRUE" lowercases to "true" and yields "1"; the
        // lists share no entry, so the order does not change the result.
        if (positiveValues.contains( value.toLowerCase() )) {
            return STANDARDIZED_POSITIVE_VALUE;
        }
        if (negativeValues.contains( value.toLowerCase() )) {
            return STANDARDIZED_NEGATIVE_VALUE;
        }
        // Reached for any word in neither list, the same case for which isValid returns false.
        throw new IllegalArgumentException( INVALID_VALUE_MSG );
    }
}
