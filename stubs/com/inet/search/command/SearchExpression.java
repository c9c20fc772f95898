// Stand-in for the platform's com.inet.search.command.SearchExpression, written from its callers in this tree.
package com.inet.search.command;

/**
 * A node of the expression tree of a {@link SearchCommand}.
 */
public interface SearchExpression {

    /**
     * The kinds of expressions.
     */
    enum Type {
        /** a {@link SearchCondition} */
        Condition,
        /** a {@link PhraseSearchExpression} */
        Phrase,
        /** an {@link AndSearchExpression} */
        And,
        /** an {@link OrSearchExpression} */
        Or,
        /** a {@link SubtractSearchExpression} */
        Subtract,
        /** a {@link PrefilteredSearchExpression} */
        Prefiltered
    }

    /**
     * @return the kind of this expression
     */
    Type getType();
}
