// Stand-in for the platform's com.inet.config.structure.model.AbstractIconConfigProperty, written from its callers in this tree.
package com.inet.config.structure.model;

/**
 * Icons in several sizes that are uploaded per row of a list; the row's entry holds the uploaded icons as JSON.
 */
public abstract class AbstractIconConfigProperty extends ConfigProperty {

    private String loaderMethodName;

    private int[]  sizes;

    /**
     * @param sortId the position
     * @param key the key of the entry in the row
     * @param label the label
     * @param loaderMethodName the method that loads the scaled icons
     * @param sizes the icon sizes
     */
    public AbstractIconConfigProperty( int sortId, String key, String label, String loaderMethodName, int[] sizes ) {
        super( sortId, key, "Icon", label, null, null, null );
        this.loaderMethodName = loaderMethodName;
        this.sizes = sizes;
    }

    /**
     * @return the entry of a row before icons are uploaded: an empty JSON map of size to icon
     */
    public static String getEntryValue() {
        return "{}";
    }
}
