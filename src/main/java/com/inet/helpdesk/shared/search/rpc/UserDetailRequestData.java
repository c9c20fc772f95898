package com.inet.helpdesk.shared.search.rpc;

import com.inet.annotations.JsonData;

/**
 * This data requests all details for a user. It contains the name/id of the user.
 */
@JsonData
public class UserDetailRequestData {
    /**
     * The only value sent. It may hold a name or an id, and nothing here checks which one or
     * rejects null.
     */
    private String userId;

    /**
     * Private constructor for JSON only.
     */
    private UserDetailRequestData() {
    }

    /**
     * @param userId
     *            name/id of the user
     */
    public UserDetailRequestData(final String userId) {
        this.userId = userId;
    }

    /**
     * @return id/name of the requested user
     */
    public String getUserId() {
        return userId;
    }

}
