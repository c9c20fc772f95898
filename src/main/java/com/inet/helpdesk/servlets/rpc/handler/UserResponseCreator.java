package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Locale;

/**
 * A utility class that is able to build complex responses for web requests containing data about the current user.
 */
public class UserResponseCreator {

    /**
     * A factory used to build the response. This is basically just a lambda class.
     * 
     * @param <T> the response type this builds
     */
    public interface ResponseFactory<T> {

        /**
         * Is called to build a reponse.
         * 
         * @param currentUser current {@link UserAccount} 
         * @param locale request local
         * @return the response
         * @throws ServerDataException supported if something goes wrong
         */
        T buildResponse( final UserAccount currentUser, final Locale locale ) throws ServerDataException;
    }

    /**
     * Call this method to build a response.
     * 
     * @param <T> the response type this creates
     * @param factory creates a new response.
     * @return the response created by the factory
     * @throws ServerDataException supported if the response can not be created.
     */
    public <T> T createWithFactory( final ResponseFactory<T> factory ) throws ServerDataException
    {
        // Every response built here requires a logged-in user. With no user, an
        // IllegalStateException is thrown before the factory runs.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null )
        {
            throw new IllegalStateException( "No current user" );
        }

        // The locale is the client locale bound to the current thread, not a locale read from the
        // request.
        return factory.buildResponse( currentUserAccount, ClientLocale.getThreadLocale() );
    }
}
