// Stand-in for the platform's com.inet.search.command.OrSearchExpression, written from its callers in this tree.
package com.inet.search.command;

import java.util.ArrayList;

/**
 * Matches the ids that any of its expressions matches.
 */
public class OrSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {

    @Override
    public Type getType() {
        return Type.Or;
    }
}
