// Stand-in for the platform's com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetail, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.details;

import com.inet.annotations.JsonData;

/**
 * A line of additional information about a user or group, optionally with a link.
 */
@JsonData
public class UserOrGroupAdditionalDetail {

    private String text;

    private String link;

    /**
     * @param text the text shown
     * @param link the target of the link, may be null
     */
    public UserOrGroupAdditionalDetail( String text, String link ) {
        this.text = text;
        this.link = link;
    }
}
