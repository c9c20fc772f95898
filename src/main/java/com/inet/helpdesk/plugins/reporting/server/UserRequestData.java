package com.inet.helpdesk.plugins.reporting.server;

import com.inet.annotations.JsonData;

/**
 * Request data for the UserHandler.
 */
@JsonData
public class UserRequestData
{

    /**
     * Fields are filled from JSON. searchID may be null, which adds nothing to the search id.
     * searchTerm is lowercased for tag lookups, so it must not be null in that mode.
     */
    private int requestNumber;
    private String searchTerm;
    private boolean tagsOnly;
    private String searchID;

    /**
     * For JSON
     */
    private UserRequestData()
    {
        //For JSON
    }

    /**
     * @return the tagsOnly
     */
    public boolean isTagsOnly()
    {
        return tagsOnly;
    }

    /**
     * @return the searchTerm
     */
    public String getSearchTerm()
    {
        return searchTerm;
    }

    /**
     * @return the searchID
     */
    public String getSearchID()
    {
        return searchID;
    }

    /**
     * @return the requestNumber
     */
    public int getRequestNumber()
    {
        return requestNumber;
    }
}
