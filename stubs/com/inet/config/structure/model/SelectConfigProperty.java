// Stand-in for the platform's com.inet.config.structure.model.SelectConfigProperty, written from its callers in this tree.
package com.inet.config.structure.model;

import java.util.List;

/**
 * A selection from a list of keys.
 */
public class SelectConfigProperty extends ConfigProperty {

    private List<LocalizedKey> options;

    /**
     * @param sortId the position
     * @param key the key
     * @param type the input type
     * @param label the label
     * @param value the selected key (text or number)
     * @param description the description
     * @param options the keys to select from
     */
    public SelectConfigProperty( int sortId, String key, String type, String label, Object value, String description, List<LocalizedKey> options ) {
        super( sortId, key, type, label, value == null ? null : String.valueOf( value ), description, null );
        this.options = options;
    }
}
