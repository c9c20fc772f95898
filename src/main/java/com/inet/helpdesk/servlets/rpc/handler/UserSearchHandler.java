/*
 * Answers the usersearch command by running a user search for the current account through the
 * UserDataConnector from the plugin manager. The search text is prefixed with the constant for
 * active users. The request's max results, boosting conditions and e-mail flag are passed on
 * together with the client's language. Any failure, including a missing current user, is logged
 * and yields null.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.shared.search.rpc.UserListRequestData;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.user.search.SearchTagUserPermissions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * PacketHandler for searching for users
 */
public class UserSearchHandler extends AbstractPacketHandler<UserListRequestData,UserSearchResponse> {

    private final ServerPluginManager pluginManager;

    private final UserResponseCreator responseCreator;
    
    /**
     * Looked up on the first request and kept for later requests.
     */
    private UserDataConnector dataConnector;
    
    /**
     * @param pluginManager the PluginManager
     * @param responseCreator the ResponseCreator
     */
    public UserSearchHandler( ServerPluginManager pluginManager,
                              UserResponseCreator responseCreator )
    {
        this.pluginManager = pluginManager;
        this.responseCreator = responseCreator;
    }

    @Override
    public String getCommand() {
        return "usersearch";
    }

    @Override
    public UserSearchResponse handle( HttpServletRequest request, UserListRequestData input )
    {
        try {
            if (dataConnector == null) {
                dataConnector = pluginManager.getSingleInstance(UserDataConnector.class);
            }
            
            return responseCreator.createWithFactory( ( currentUserAccount, locale ) ->
            {
                HttpSession session = SessionStore.getHttpSession();
                SearchTagUserPermissions.DO_NOT_INCLUDE_IN_TEXT_SEARCH.set( true );
                // Example: a request "smi" is searched as PREFIX_THAT_MATCHES_ACTIVE_USERS
                // followed by smi. Without an HTTP session, no SearchID is passed.
                return dataConnector.getUserSearchResult( currentUserAccount,
                                                          UserDataConnector.PREFIX_THAT_MATCHES_ACTIVE_USERS
                                                                  + input.getRequest(),
                                                          input.getMaxResults(),
                                                          locale.getLanguage(),
                                                          input.getBoostingConditions(),
                                                          input.requestEmailAddresses(),
                                                          session == null ? null : new SearchID( session.getId() ) );
            });
        } catch( Exception ex )
        {
          HDLogger.error( ex );
          return null;
      }
    }

}
