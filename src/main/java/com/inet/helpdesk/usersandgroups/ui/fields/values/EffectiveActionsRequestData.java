package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

/**
 * Container of the party hash to return effective actions from
 */
@JsonData
public class EffectiveActionsRequestData
{

    /**
     * Stays null until setHash is called, for example by deserialization of the request.
     */
    private Hash hash;

    /**
     * get party hash
     *
     * @return hash
     */
    public Hash getHash()
    {
        return hash;
    }

    /**
     * set party hash
     *
     * @param hash
     */
    public void setHash( Hash hash )
    {
        this.hash = hash;
    }

}
