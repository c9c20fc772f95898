// Stand-in for the platform's com.inet.usersandgroups.api.FieldDisplayNameProvider, written from its callers in this tree.
package com.inet.usersandgroups.api;

import com.inet.classloader.I18nMessages;

/**
 * Looks up the display name of a field in a message bundle under "field." + key.
 */
public class FieldDisplayNameProvider {

    /**
     * @param msg the messages
     * @param key the key of the field
     * @return the display name, or the key if the bundle has none
     */
    public static String getDisplayNameFor( I18nMessages msg, String key ) {
        String msgKey = "field." + key;
        String name = msg.getMsg( msgKey );
        return name == null || name.equals( msgKey ) ? key : name;
    }
}
