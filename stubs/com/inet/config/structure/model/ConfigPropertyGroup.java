// Stand-in for the platform's com.inet.config.structure.model.ConfigPropertyGroup, written from its callers in this tree.
package com.inet.config.structure.model;

/**
 * A group of properties inside a category, with optional actions.
 */
public class ConfigPropertyGroup {

    private int            sortId;

    private String         key;

    private String         displayName;

    private ConfigAction[] actions;

    /**
     * A group without title.
     * @param sortId the position
     * @param key the key
     */
    public ConfigPropertyGroup( int sortId, String key ) {
        this( sortId, key, null );
    }

    /**
     * @param sortId the position
     * @param key the key
     * @param displayName the title
     * @param actions the actions of the group
     */
    public ConfigPropertyGroup( int sortId, String key, String displayName, ConfigAction... actions ) {
        this.sortId = sortId;
        this.key = key;
        this.displayName = displayName;
        this.actions = actions;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }
}
