// Stand-in for the platform's com.inet.config.structure.model.BooleanConfigProperty, written from its callers in this tree.
package com.inet.config.structure.model;

/**
 * A check box.
 */
public class BooleanConfigProperty extends ConfigProperty {

    private String tooltip;

    /**
     * @param sortId the position
     * @param key the key
     * @param type the input type
     * @param label the label
     * @param description the description
     * @param tooltip the tooltip
     * @param value "true" or "false"
     */
    public BooleanConfigProperty( int sortId, String key, String type, String label, String description, String tooltip, String value ) {
        super( sortId, key, type, label, value, description, null );
        this.tooltip = tooltip;
    }
}
