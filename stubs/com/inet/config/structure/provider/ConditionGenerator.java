// Stand-in for the platform's com.inet.config.structure.provider.ConditionGenerator, written from its callers in this tree.
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigCondition.Operation;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigConditionAction.Action;

/**
 * Builds conditions, for example {@code createCondition().property( "x" ).equals().value( "1" )}, and the actions
 * that depend on them.
 */
public class ConditionGenerator {

    /**
     * @return a builder for one condition
     */
    public ConditionBuilder createCondition() {
        return new ConditionBuilder();
    }

    /**
     * @return a condition that is always met
     */
    public ConfigCondition alwaysTrue() {
        return new ConfigCondition( Operation.True );
    }

    /**
     * @return a condition that is never met
     */
    public ConfigCondition alwaysFalse() {
        return new ConfigCondition( Operation.False );
    }

    /**
     * @param condition the condition
     * @param key the key of the property
     * @return the property can be edited only while the condition is met
     */
    public ConfigConditionAction enableActionFor( ConfigCondition condition, String key ) {
        return new ConfigConditionAction( Action.Enable, key, condition );
    }

    /**
     * @param condition the condition
     * @param key the key of the property
     * @return the property can be edited only while the condition is met
     */
    public ConfigConditionAction enableActionFor( ConfigCondition condition, ConfigKey key ) {
        return enableActionFor( condition, key.getKey() );
    }

    /**
     * @param condition the condition
     * @param key the key of the property
     * @return the property is shown only while the condition is met
     */
    public ConfigConditionAction visibleActionFor( ConfigCondition condition, String key ) {
        return new ConfigConditionAction( Action.Visible, key, condition );
    }

    /**
     * Starts a condition on a property or combines conditions.
     */
    public static class ConditionBuilder {

        /**
         * @param key the key of the property
         * @return the next step: the comparison
         */
        public PropertyStep property( String key ) {
            return new PropertyStep( key );
        }

        /**
         * @param key the key of the property
         * @return the next step: the comparison
         */
        public PropertyStep property( ConfigKey key ) {
            return new PropertyStep( key.getKey() );
        }

        /**
         * @param conditions the conditions
         * @return met if all are met
         */
        public ConfigCondition and( ConfigCondition... conditions ) {
            return new ConfigCondition( Operation.And, (Object[])conditions );
        }

        /**
         * @param conditions the conditions
         * @return met if one is met
         */
        public ConfigCondition or( ConfigCondition... conditions ) {
            return new ConfigCondition( Operation.Or, (Object[])conditions );
        }

        /**
         * @param condition the condition
         * @return met if the condition is not met
         */
        public ConfigCondition not( ConfigCondition condition ) {
            return new ConfigCondition( Operation.Not, condition );
        }
    }

    /**
     * The comparison of a property.
     */
    public static class PropertyStep {

        private final String key;

        PropertyStep( String key ) {
            this.key = key;
        }

        /**
         * @return the next step: the value the property must equal
         */
        public ValueStep equals() {
            return new ValueStep( Operation.Equals, key );
        }

        /**
         * @return the next step: a JSON array of values, one of which the property must equal
         */
        public ValueStep isIn() {
            return new ValueStep( Operation.IsIn, key );
        }
    }

    /**
     * The value of a comparison.
     */
    public static class ValueStep {

        private final Operation operation;

        private final String    key;

        ValueStep( Operation operation, String key ) {
            this.operation = operation;
            this.key = key;
        }

        /**
         * @param value the value
         * @return the condition
         */
        public ConfigCondition value( Object value ) {
            return new ConfigCondition( operation, key, String.valueOf( value ) );
        }
    }
}
