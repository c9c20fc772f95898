package com.inet.helpdesk.plugins.reporting.server;

import com.inet.annotations.JsonData;

/**
 * Request details for a user.
 */
@JsonData
public class UserDetailsRequestData
{

    /**
     * User id sent by the client, filled from JSON through the private constructor.
     */
    private int hduid;

    /**
     * For JSON
     */
    private UserDetailsRequestData()
    {
        //For JSON
    }

    /**
     * @return the hduid
     */
    public int getHduid()
    {
        return hduid;
    }
}
