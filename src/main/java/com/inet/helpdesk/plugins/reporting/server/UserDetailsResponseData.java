package com.inet.helpdesk.plugins.reporting.server;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Details for a user.
 */
@JsonData
public class UserDetailsResponseData
{
    /**
     * All three stay null when no account matches the requested id.
     */
    private GUID guid;
    private String displayName;
    private Integer hduid;

    /**
     * @param guid
     * @param hduid
     * @param displayName
     */
    public UserDetailsResponseData( GUID guid, Integer hduid, String displayName )
    {
        this.guid = guid;
        this.hduid = hduid;
        this.displayName = displayName;
    }

}
