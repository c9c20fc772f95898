// Stand-in for the platform's com.inet.config.structure.model.ConfigGroup, written from its callers in this tree.
package com.inet.config.structure.model;

/**
 * A group of categories.
 */
public class ConfigGroup {

    private int    sortId;

    private String key;

    private String displayName;

    /**
     * @param sortId the position
     * @param key the key
     * @param displayName the text shown
     */
    public ConfigGroup( int sortId, String key, String displayName ) {
        this.sortId = sortId;
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the text shown
     */
    public String getDisplayName() {
        return displayName;
    }
}
