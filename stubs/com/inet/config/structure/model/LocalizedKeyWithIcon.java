// Stand-in for the platform's com.inet.config.structure.model.LocalizedKeyWithIcon, written from its callers in this tree.
package com.inet.config.structure.model;

/**
 * A key with the text and the icon shown for it.
 */
public class LocalizedKeyWithIcon extends LocalizedKey {

    private String icon;

    /**
     * @param key the key
     * @param displayName the text shown for it
     * @param icon the path of the icon
     */
    public LocalizedKeyWithIcon( String key, String displayName, String icon ) {
        super( key, displayName );
        this.icon = icon;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + icon + ")";
    }
}
