// Stand-in for the platform's com.inet.config.structure.provider.ConfigStructureProvider, written from its callers in this tree.
package com.inet.config.structure.provider;

import com.inet.config.structure.ConfigStructure.SaveState;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Adds groups, categories, property groups, properties and conditions to the configuration structure, and validates
 * and saves their values. Registered as an extension.
 */
public interface ConfigStructureProvider {

    /** Adds the groups of this provider. */
    void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings );

    /** Adds the categories of this provider to a group. */
    void addCategoriesTo( Set<ConfigCategory> categories, String groupKey, boolean advanced, ConfigStructureSettings settings );

    /** Adds the property groups of this provider to a category. */
    void addPropertyGroupsTo( Set<ConfigPropertyGroup> configPropertyGroups, String categoryKey, boolean advanced, ConfigStructureSettings settings );

    /** Adds the properties of this provider to a property group. */
    void addPropertiesTo( Set<ConfigProperty> configProperties, String propertyGroupKey, boolean advanced, ConfigStructureSettings settings );

    /** Adds the conditions of a category. */
    void addConditionsTo( List<ConfigConditionAction> actions, String categoryKey, boolean advanced, ConfigStructureSettings settings );

    /** Validates the values of a category and adds a message for each problem. */
    void validate( String categoryKey, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings settings );

    /** Saves one changed value; NONE if this provider does not handle it. */
    SaveState save( String key, String value, ConfigStructureSettings settings );

    /** Runs the action with the given key and adds its messages. */
    void action( String actionKey, ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings );
}
