// Stand-in for the platform's com.inet.search.command.SubtractSearchExpression, written from its callers in this tree.
package com.inet.search.command;

/**
 * Inside an {@link AndSearchExpression}: removes the ids that its expression matches.
 */
public class SubtractSearchExpression implements SearchExpression {

    private final SearchExpression expression;

    /**
     * @param expression the ids to remove
     */
    public SubtractSearchExpression( SearchExpression expression ) {
        this.expression = expression;
    }

    /**
     * @return the expression of the ids to remove
     */
    public SearchExpression getExpression() {
        return expression;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof SubtractSearchExpression && java.util.Objects.equals( expression, ((SubtractSearchExpression)obj).expression );
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode( expression );
    }

    @Override
    public Type getType() {
        return Type.Subtract;
    }
}
