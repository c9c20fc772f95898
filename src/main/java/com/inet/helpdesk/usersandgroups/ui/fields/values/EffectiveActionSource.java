package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.usersandgroups.api.Hash;

/**
 * Container of an effective allowed action
 */
@JsonData
public class EffectiveActionSource
{

    private Hash hash;

    private String displayName;

    /**
     * @param hash
     * @param displayName
     */
    public EffectiveActionSource( Hash hash, String displayName )
    {
        super();
        this.hash = hash;
        this.displayName = displayName;
    }

    /**
     * get target hash
     *
     * @return hash
     */
    public Hash getHash()
    {
        return hash;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName()
    {
        return displayName;
    }

}
