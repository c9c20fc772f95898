/*
 * Answers the userdetail command with the user model for the numeric user ID in the request. The
 * lookup runs through UserResponseCreator, so it needs a current user.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.search.rpc.UserDetailRequestData;
import com.inet.helpdesk.shared.search.rpc.UserDetailResponseData;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.servlet.http.HttpServletRequest;

/**
 * Provide information about an user account
 */
public class UserDetailHandler extends AbstractPacketHandler<UserDetailRequestData, UserDetailResponseData> {

    private final UserResponseCreator responseCreator;

    /**
     * @param responseCreator the {@link UserResponseCreator}
     */
    public UserDetailHandler( UserResponseCreator responseCreator )
    {
        this.responseCreator = responseCreator;
    }

    @Override
    public String getCommand() {
        return "userdetail";
    }

    @Override
    protected UserDetailResponseData handle( HttpServletRequest request, UserDetailRequestData input )
    {
        try {
            // The ID arrives as text: "42" becomes 42, while a non-numeric or null value throws
            // and the handler answers null.
            int userId = Integer.parseInt(input.getUserId());
            return responseCreator.createWithFactory( ( user, locale ) ->
            {
                UserAccount userAccount = HDUsersAndGroups.getUserAccount( userId );
                if( userAccount == null )
                {
                    // An unknown ID also yields null rather than an error.
                    return null;
                }
                User userModel = UserModelConverter.convertUserAccount( userAccount );
                return new UserDetailResponseData( userModel );
            } );
        } catch( Exception ex )
        {
            HDLogger.error( ex );
            // Any failure, including a missing current user, is logged and answered with null.
            return null;
        }
    }

}
