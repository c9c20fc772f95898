/*
 * Turns a hasemail tag value into a search expression on the email field, using the analyzer to
 * accept yes/no, true/false or 1/0 in any case. Unknown values fall back to a plain text search.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.search.user.HasEmailSearchTagValueAnalyzer;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

/**
 * Matches the &quot;hasemail&quot; token. For the value, we
 * support "yes" and "no",  "true" and "false",  1 or 0.
 *
 */
public class HasEmailConditionTokenMatcher implements ConditionTokenMatcher {

    private HasEmailSearchTagValueAnalyzer valueAnalyzer = new HasEmailSearchTagValueAnalyzer();


    @Override
    public String getTag() {
        return "hasemail";
    }


    @Override
    public String getDisplayName() {
        return "hasemail";
    }


    @Override
    public SearchExpression createSearchExpression(String value) {
        // An empty or blank value counts as positive, so a bare hasemail tag looks for users with
        // an email.
        if (value.trim().isEmpty()) {
            value = HasEmailSearchTagValueAnalyzer.STANDARDIZED_POSITIVE_VALUE;
        }

        // An unknown value, e.g. "maybe", becomes a text search that needs both the tag name and
        // the value as prefixes on any field.
        if (!valueAnalyzer.isValid( value )) {
            AndSearchExpression andExpr = new AndSearchExpression();
            andExpr.add( new SearchCondition( null, SearchCondition.SearchTermOperator.StartsWith, getDisplayName() ) );
            andExpr.add( new SearchCondition( null, SearchCondition.SearchTermOperator.StartsWith, value ) );
            return andExpr;
        }

        String standardizedValue = valueAnalyzer.createStandardizedValueFor( value );

        if (HasEmailSearchTagValueAnalyzer.STANDARDIZED_POSITIVE_VALUE.equals( standardizedValue )) {
            // Positive values search the email field with an empty prefix.
            return new SearchCondition( "email", SearchCondition.SearchTermOperator.StartsWith,
                    "" );
        }

        // Negative values ask for an email field equal to null.
        return new SearchCondition( "email", SearchCondition.SearchTermOperator.Equals, null );
    }

}
