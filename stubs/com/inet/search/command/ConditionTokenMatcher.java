// Stand-in for the platform's com.inet.search.command.ConditionTokenMatcher, written from its callers in this tree.
package com.inet.search.command;

/**
 * A typed tag:value that turns into a search expression.
 */
public interface ConditionTokenMatcher extends TokenMatcher {

    /**
     * @param value the typed value
     * @return the expression to match
     */
    SearchExpression createSearchExpression( String value );
}
