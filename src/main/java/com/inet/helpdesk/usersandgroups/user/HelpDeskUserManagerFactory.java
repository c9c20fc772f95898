/*
 * Builds the help desk user manager: a fixed list of search token matchers feeds a user search
 * engine whose reindex key carries an extra suffix, the given index veto is set on that engine,
 * and a HelpDeskUserManager is created on it and initialized with every UserField plugin. Only
 * after that initialization are all UserEventListener plugins registered on the manager, because
 * the manager hands registration to an inner manager that init creates.
 */
package com.inet.helpdesk.usersandgroups.user;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.login.FirstUserPermissionsHandler;
import com.inet.helpdesk.search.user.tokenmatchers.EnduserFilterTokenMatcher;
import com.inet.helpdesk.search.user.tokenmatchers.GroupUFTM;
import com.inet.helpdesk.search.user.tokenmatchers.HasEmailConditionTokenMatcher;
import com.inet.helpdesk.search.user.tokenmatchers.SupporterUserConditionTokenMatcher;
import com.inet.helpdesk.search.user.tokenmatchers.TouchedTicketUFTM;
import com.inet.helpdesk.usersandgroups.HelpDeskReindexKeyGenerator;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.TokenMatcher;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.user.LoggedInUsersConditionTokenMatcher;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class HelpDeskUserManagerFactory implements UserManagerFactory
{
    /**
     * @param useOriginalInRecoveryMode if true and index recovery mode is active, then original users are returned instead of
     *            users of the recovery database.
     * @param searchIndexVeto a veto to add an index to the search index manager
     * @return Manager for user accounts
     */
    public UserManager createManager( final boolean useOriginalInRecoveryMode, SearchIndexVeto searchIndexVeto )
    {

        // The matchers go to the search engine in this order; Arrays.asList gives a fixed-size
        // list.
        List<TokenMatcher> tokenMatchers = Arrays.asList( new GroupUFTM(),
                                                          new SupporterUserConditionTokenMatcher(),
                                                          new EnduserFilterTokenMatcher(),
                                                          new TouchedTicketUFTM(),
                                                          new LoggedInUsersConditionTokenMatcher(),
                                                          new HasEmailConditionTokenMatcher() );

        UserSearchEngine searchEngine = new UserSearchEngine( tokenMatchers, useOriginalInRecoveryMode )
        {
            @Override
            protected String createReindexKey()
            {
                // The generated key depends on the recovery-mode flag, and the fixed ";v3" suffix
                // appended to it makes the returned key differ from the plain generated one.
                String reindexKey = HelpDeskReindexKeyGenerator.createReindexKey( useOriginalInRecoveryMode );
                return reindexKey + ";v3";
            }
        };
        searchEngine.setSearchIndexVeto( searchIndexVeto );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        UserManager userManager = createManager( spm, searchEngine );
        // Runs after init in createManager; registering earlier would reach a null inner manager
        // in HelpDeskUserManager.
        spm.get( UserEventListener.class ).forEach( listener -> userManager.registerListener( listener ) );
        return userManager;
    }

    @Nonnull
    UserManager createManager( ServerPluginManager spm, UserSearchEngine searchEngine )
    {
        HelpDeskUserManager userManager = new HelpDeskUserManager( searchEngine,
                                                                   new FirstUserPermissionsHandler() );
        // Raw list of all UserField plugins, passed unchecked to init, which rejects a null list
        // and a second call.
        List userFields = spm.get( UserField.class );
        try
        {
            userManager.init( userFields );
        }
        catch( Exception ex )
        {
            // A failed init is logged as fatal and then the exception is passed to
            // ErrorCode.throwAny.
            LogManager.getConfigLogger().fatal( ex );
            ErrorCode.throwAny( ex );
        }
        return userManager;
    }

}
