package com.inet.helpdesk.shared.search.rpc;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.user.User;

/**
 * Contains the details for one user.
 */
@JsonData
public class UserDetailResponseData {
    /**
     * Null after the empty JSON constructor or when null was passed in, so getResult can return
     * null.
     */
    private User result;

    /**
     * Empty constructor for JSON only.
     */
    public UserDetailResponseData() {
    }

    /**
     * @param result
     *            the details for the requested user.
     */
    public UserDetailResponseData(final User result) {
        this.result = result;
    }

    /**
     * @return the requested details
     */
    public User getResult() {
        return result;
    }

}
