package com.inet.helpdesk.plugins.reporting.server;

import com.inet.annotations.JsonData;

/**
 * Information about a user for the response.
 */
@JsonData
public class UserEntry
{
    /**
     * Serialized as one result row of UserHandler. accountType is an enum name, "locked" or
     * "inactive".
     */
    private String displayName;
    private String otherDetail;
    private String guid;
    private int hduid;
    private String accountType;

    /**
     * @param guid
     * @param displayName
     * @param otherDetail
     * @param hduid
     * @param accountType
     */
    public UserEntry( String guid, String displayName, String otherDetail, int hduid, String accountType )
    {
        this.guid = guid;
        this.displayName = displayName;
        this.otherDetail = otherDetail;
        this.hduid = hduid;
        this.accountType = accountType;
    }

}
