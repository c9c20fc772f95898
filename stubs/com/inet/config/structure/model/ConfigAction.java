// Stand-in for the platform's com.inet.config.structure.model.ConfigAction, written from its callers in this tree.
package com.inet.config.structure.model;

/**
 * A button; its key is given to the provider's action method.
 */
public class ConfigAction {

    private String key;

    private String displayName;

    /**
     * An action without own key (for example adding a row to a table).
     * @param displayName the text shown
     */
    public ConfigAction( String displayName ) {
        this( null, displayName );
    }

    /**
     * @param key the key of the action
     * @param displayName the text shown
     */
    public ConfigAction( String key, String displayName ) {
        this.key = key;
        this.displayName = displayName;
    }
}
