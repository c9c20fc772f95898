// Stand-in for the platform's com.inet.config.structure.model.ConfigCondition, written from its callers in this tree.
package com.inet.config.structure.model;

/**
 * A condition on the values of a form: an operation and its arguments (property key and value, or conditions).
 */
public class ConfigCondition {

    /**
     * The operations.
     */
    public enum Operation {
        /** arguments: property key, value */
        Equals,
        /** arguments: property key, JSON array of values */
        IsIn,
        /** arguments: conditions */
        And,
        /** arguments: conditions */
        Or,
        /** argument: a condition */
        Not,
        /** always true */
        True,
        /** always false */
        False
    }

    /**
     * A condition that is never met.
     */
    public static final ConfigCondition FALSE = new ConfigCondition( Operation.False );

    private Operation operation;

    private Object[]  args;

    /**
     * @param operation the operation
     * @param args the arguments of the operation
     */
    public ConfigCondition( Operation operation, Object... args ) {
        this.operation = operation;
        this.args = args;
    }
}
