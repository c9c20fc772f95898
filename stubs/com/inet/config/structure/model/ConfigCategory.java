// Stand-in for the platform's com.inet.config.structure.model.ConfigCategory, written from its callers in this tree.
package com.inet.config.structure.model;

/**
 * A category (a page of settings) of a group.
 */
public class ConfigCategory {

    private int    sortId;

    private String key;

    private String displayName;

    private String helpKey;

    /**
     * @param sortId the position
     * @param key the key
     * @param displayName the text shown
     * @param helpKey the key of the help page
     */
    public ConfigCategory( int sortId, String key, String displayName, String helpKey ) {
        this.sortId = sortId;
        this.key = key;
        this.displayName = displayName;
        this.helpKey = helpKey;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }
}
