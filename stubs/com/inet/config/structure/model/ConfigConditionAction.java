// Stand-in for the platform's com.inet.config.structure.model.ConfigConditionAction, written from its callers in this tree.
package com.inet.config.structure.model;

/**
 * What happens to a property of a form while a condition is met.
 */
public class ConfigConditionAction {

    /**
     * The actions.
     */
    public enum Action {
        /** the property can be edited only while the condition is met */
        Enable,
        /** the property is shown only while the condition is met */
        Visible,
        /** the property gets the value when the condition is met */
        SetValue
    }

    private Action          action;

    private String          key;

    private ConfigCondition condition;

    private String          value;

    /**
     * @param action the action
     * @param key the key of the property
     * @param condition the condition
     */
    public ConfigConditionAction( Action action, String key, ConfigCondition condition ) {
        this( action, key, condition, null );
    }

    /**
     * @param action the action
     * @param key the key of the property
     * @param condition the condition
     * @param value the value for {@link Action#SetValue}
     */
    public ConfigConditionAction( Action action, String key, ConfigCondition condition, String value ) {
        this.action = action;
        this.key = key;
        this.condition = condition;
        this.value = value;
    }
}
