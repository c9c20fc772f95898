// Stand-in for the platform's com.inet.config.structure.model.ConfigValidationMsg, written from its callers in this tree.
package com.inet.config.structure.model;

import com.inet.config.ConfigKey;

/**
 * A message of a validation or an action for a property.
 */
public class ConfigValidationMsg {

    /**
     * The kinds of messages.
     */
    public enum Type {
        /** the value is valid */
        Valid,
        /** the value is not valid, nothing is saved */
        Invalid,
        /** the user must confirm before saving */
        Confirmation,
        /** the values must be shown again */
        Reload
    }

    private Type   type;

    private String message;

    private String key;

    /**
     * @param type the kind
     * @param message the text
     * @param key the key of the property
     */
    public ConfigValidationMsg( Type type, String message, String key ) {
        this.type = type;
        this.message = message;
        this.key = key;
    }

    /**
     * @param type the kind
     * @param message the text
     * @param key the key of the property
     */
    public ConfigValidationMsg( Type type, String message, ConfigKey key ) {
        this( type, message, key.getKey() );
    }

    /**
     * @return the key of the property
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the kind
     */
    public Type getType() {
        return type;
    }
}
