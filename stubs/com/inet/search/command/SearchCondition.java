// Stand-in for the platform's com.inet.search.command.SearchCondition, written from its callers in this tree.
package com.inet.search.command;

import java.util.Objects;

/**
 * Compares the values of one tag (the left operand) with a value (the right operand).
 */
public class SearchCondition implements SearchExpression {

    /**
     * The comparisons. BETWEEN and NOT_BETWEEN take an array or list of two bounds (both inclusive), IN a collection
     * or array of values.
     */
    public enum SearchTermOperator {
        Equals, Unequals, Contains, StartsWith, GT, GE, LT, LE, BETWEEN, NOT_BETWEEN, IN
    }

    private final String leftOperand;

    private final SearchTermOperator operator;

    private final Object rightOperand;

    /**
     * @param leftOperand the key of the tag
     * @param operator the comparison
     * @param rightOperand the value to compare with; null or "" for "no value"
     */
    public SearchCondition( String leftOperand, SearchTermOperator operator, Object rightOperand ) {
        this.leftOperand = leftOperand;
        this.operator = operator;
        this.rightOperand = rightOperand;
    }

    /**
     * @return the key of the tag
     */
    public String getLeftOperand() {
        return leftOperand;
    }

    /**
     * @return the comparison
     */
    public SearchTermOperator getOperator() {
        return operator;
    }

    /**
     * @return the value to compare with
     */
    public Object getRightOperand() {
        return rightOperand;
    }

    @Override
    public Type getType() {
        return Type.Condition;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == null || obj.getClass() != getClass() ) {
            return false;
        }
        SearchCondition other = (SearchCondition)obj;
        return Objects.equals( leftOperand, other.leftOperand ) && operator == other.operator && Objects.deepEquals( rightOperand, other.rightOperand );
    }

    @Override
    public int hashCode() {
        return Objects.hash( leftOperand, operator );
    }

    @Override
    public String toString() {
        return leftOperand + " " + operator + " " + rightOperand;
    }
}
