// Stand-in for the platform's com.inet.config.structure.model.LocalizedKey, written from its callers in this tree.
package com.inet.config.structure.model;

/**
 * A key with the text shown for it.
 */
public class LocalizedKey {

    private String key;

    private String displayName;

    /**
     * @param key the key
     * @param displayName the text shown for it
     */
    public LocalizedKey( String key, String displayName ) {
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
     * @return the text shown for the key
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the text shown for the key
     */
    public String getLabel() {
        return displayName;
    }

    @Override
    public String toString() {
        return key + "=" + displayName;
    }
}
