package com.inet.helpdesk.plugins.reporting.server;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.shared.model.SuggestedEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Response data of the UserHandler.
 */
@JsonData
public class UserResponseData
{

    /**
     * users is only set for user searches and tags only for tag searches. The other field stays
     * null. hasMore means the user list was cut off at UserHandler's limit.
     */
    private ArrayList<UserEntry> users;
    private int responseNumber;
    private ArrayList<SuggestedEntry> tags;
    private boolean hasMore;
    private HashMap<String, String> accountTypeNames;

    /**
     * @param users the users to set
     */
    public void setUsers( ArrayList<UserEntry> users )
    {
        this.users = users;
    }

    /**
     * @param responseNumber the responseNumber to set
     */
    public void setResponseNumber( int responseNumber )
    {
        this.responseNumber = responseNumber;
    }

    /**
     * @param hasMore the hasMore to set
     */
    public void setHasMore( boolean hasMore )
    {
        this.hasMore = hasMore;
    }

    /**
     * @param tags the tags to set
     */
    public void setTags( ArrayList<SuggestedEntry> tags )
    {
        this.tags = tags;
    }

    /**
     * @param accountTypeNames the accountTypeNames to set
     */
    public void setAccountTypeNames( HashMap<String, String> accountTypeNames )
    {
        this.accountTypeNames = accountTypeNames;
    }

}
