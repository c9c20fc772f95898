// Stand-in for the platform's com.inet.usersandgroups.api.user.BinaryDataKey, written from its callers in this tree.
package com.inet.usersandgroups.api.user;

/**
 * The kind of a binary data stream stored with an account (e.g. an avatar).
 */
public class BinaryDataKey {

    private final String key;

    /**
     * @param key the key under which the data is stored
     */
    public BinaryDataKey( String key ) {
        this.key = key;
    }

    /**
     * @return the key under which the data is stored
     */
    public String getKey() {
        return key;
    }
}
