// Stand-in for the platform's com.inet.config.structure.model.ConfigProperty, written from its callers in this tree.
package com.inet.config.structure.model;

/**
 * One setting: key, input type, label, current value, description and placeholder.
 */
public class ConfigProperty {

    private int    sortId;

    private String key;

    private String type;

    private String label;

    private String value;

    private String description;

    private String placeholder;

    /**
     * @param sortId the position
     * @param key the key
     * @param type the input type, for example "SimpleText", "Boolean", "Hidden"
     * @param label the label
     * @param value the current value
     * @param description the description
     * @param placeholder the placeholder shown when empty
     */
    public ConfigProperty( int sortId, String key, String type, String label, String value, String description, String placeholder ) {
        this.sortId = sortId;
        this.key = key;
        this.type = type;
        this.label = label;
        this.value = value;
        this.description = description;
        this.placeholder = placeholder;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }
}
