// Stand-in for the platform's com.inet.config.structure.model.ConfigRowAction, written from its callers in this tree.
package com.inet.config.structure.model;

import java.util.List;
import java.util.Map;

/**
 * The form that adds or edits a row of a list property: a category with property groups, their properties and
 * conditions.
 */
public class ConfigRowAction {

    private ConfigAction                        action;

    private ConfigCondition                     condition;

    private ConfigCategory                      category;

    private List<ConfigPropertyGroup>           propertyGroups;

    private Map<String, List<ConfigProperty>>   properties;

    private List<ConfigConditionAction>         conditions;

    /**
     * @param action the button that opens the form
     * @param condition when the action is offered, null for always
     * @param category the category of the form
     * @param propertyGroups the groups of the form
     * @param properties the properties per group key
     * @param conditions the conditions of the form
     */
    public ConfigRowAction( ConfigAction action, ConfigCondition condition, ConfigCategory category, List<ConfigPropertyGroup> propertyGroups,
                            Map<String, List<ConfigProperty>> properties, List<ConfigConditionAction> conditions ) {
        this.action = action;
        this.condition = condition;
        this.category = category;
        this.propertyGroups = propertyGroups;
        this.properties = properties;
        this.conditions = conditions;
    }

    /**
     * @return the category of the form
     */
    public ConfigCategory getCategory() {
        return category;
    }
}
