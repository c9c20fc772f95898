package com.inet.helpdesk.shared.model.user;

/**
 * A user in the help desk system
 */
public interface HelpDeskUser
{
    /**
     * get the display name of the user
     * @return name
     */
    String getDisplayName();

    /**
     * get the username of the user
     * @return name
     */
    String getUsername();

}
