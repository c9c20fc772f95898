// Stand-in for the platform's com.inet.usersandgroups.api.Hash, written from its callers in this tree.
package com.inet.usersandgroups.api;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

/**
 * Names a user or a group: its kind and its id.
 */
public class Hash {

    private Type type;

    private GUID id;

    /**
     * @param type user or group
     * @param id the id of the user or group
     */
    public Hash( Type type, GUID id ) {
        this.type = type;
        this.id = id;
    }

    /**
     * @return user or group
     */
    public Type getType() {
        return type;
    }

    /**
     * @return the id of the user or group
     */
    public GUID getId() {
        return id;
    }
}
