/*
 * Resolves one help desk user ID from the request to its account and returns the account's GUID,
 * display name and the same ID. The account is looked up through the recovery-enabled user
 * manager.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Load the user details for a user given by its hDuid.
 */
public class UserHandlerDetails extends ServiceMethod<UserDetailsRequestData, UserDetailsResponseData>
{

    /**
     * {@inheritDoc}}
     */
    @Override
    public UserDetailsResponseData invoke( HttpServletRequest req, HttpServletResponse resp, UserDetailsRequestData input ) throws ClientMessageException
    {
        GUID guid = null;
        String displayName = null;
        Integer hdUID = null;
        // get account
        UserAccount userAccount = HDUsersAndGroups.getUserAccount( input.getHduid(), UserManager.getRecoveryEnabledInstance() );
        // With no matching account, all three fields stay null, so the ID is only echoed back when
        // the user exists.
        if( userAccount != null )
        {
            guid = userAccount.getID();
            displayName = userAccount.getDisplayName();
            hdUID = input.getHduid();
        }
        return new UserDetailsResponseData( guid, hdUID, displayName );
    }

    /**
     * {@inheritDoc}}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}}
     */
    @Override
    public String getMethodName()
    {
        return "helpdeskreporting_userhandlerdetails";
    }
}
