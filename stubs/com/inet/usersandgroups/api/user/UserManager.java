// Stand-in for the platform's com.inet.usersandgroups.api.user.UserManager, written from its callers in this tree.
package com.inet.usersandgroups.api.user;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.user.search.SearchTagActive;

/**
 * Manages the user accounts. {@link #getInstance()} gives the manager that the registered {@link UserManagerFactory}
 * creates. The current user is the account of the thread's {@link UserAccountScope}.
 */
public abstract class UserManager implements AuthGroupMembersProvider {

    /**
     * The fixed id of the master account.
     */
    public static final GUID                MASTER_ACCOUNT_ID     = GUID.valueOf( "sys01masteraccount0000000" );

    /**
     * The fixed id of the privileged account, which code runs as in {@link UserAccountScope#createPrivileged()}.
     */
    public static final GUID                PRIVILEGED_ACCOUNT_ID = GUID.valueOf( "sys03privilegedaccount000" );

    private static volatile UserManager     instance;

    private static final ThreadLocal<Boolean> CREATING            = new ThreadLocal<>();

    /**
     * @return the manager that the registered factory created, created on the first call
     * @throws IllegalStateException if no or more than one factory is registered, or if called while it is created
     */
    public static UserManager getInstance() {
        UserManager manager = instance;
        if( manager != null ) {
            return manager;
        }
        synchronized( UserManager.class ) {
            if( instance == null ) {
                if( Boolean.TRUE.equals( CREATING.get() ) ) {
                    throw new IllegalStateException( "the user manager is being created" );
                }
                CREATING.set( Boolean.TRUE );
                try {
                    ServerPluginManager spm = ServerPluginManager.getInstance();
                    registerPlatformFields( spm );
                    instance = spm.getSingleInstance( UserManagerFactory.class ).createManager( true, spm.getOptionalInstance( SearchIndexVeto.class ) );
                } finally {
                    CREATING.remove();
                }
            }
            return instance;
        }
    }

    /**
     * The recovery mode of the index is not supported here, so this is the same manager as {@link #getInstance()}.
     * @return the manager
     */
    public static UserManager getRecoveryEnabledInstance() {
        return getInstance();
    }

    /**
     * The platform's own user fields are registered like those of plug-ins.
     */
    @SuppressWarnings( "rawtypes" )
    private static void registerPlatformFields( ServerPluginManager spm ) {
        List<UserField> registered = spm.get( UserField.class );
        for( UserField<?> field : new UserField<?>[] { UsersAndGroups.FIELD_FIRSTNAME, UsersAndGroups.FIELD_LASTNAME, UsersAndGroups.FIELD_EMAIL,
                        UsersAndGroups.FIELD_NOTIFICATIONSETTINGS, UsersAndGroups.FIELD_USER_LOCKED } ) {
            if( !registered.contains( field ) ) {
                spm.register( UserField.class, field );
            }
        }
    }

    /**
     * @return the id of the current user of the thread or null
     */
    public GUID getCurrentUserAccountID() {
        return UserAccountScope.getCurrentAccountID();
    }

    /**
     * @return the account of the current user of the thread or null
     */
    public UserAccount getCurrentUserAccount() {
        GUID id = getCurrentUserAccountID();
        return id == null ? null : getUserAccount( id );
    }

    /**
     * @return the number of active accounts in the index
     */
    public int getActiveIndexCount() {
        return getSearchEngine().simpleSearch( new SearchCommand( "active", SearchCondition.SearchTermOperator.Equals, SearchTagActive.valueAsString( true ) ) ).size();
    }

    /**
     * @return the ids of all accounts
     */
    public Iterator<GUID> getIteratorOverUserAccountIDs() {
        return getIteratorOverUserAccountIDs( null );
    }

    /**
     * Creates an account with a login.
     * @param type the type
     * @param userData the field values, can be null
     * @param loginSettings the login
     * @return the new account
     * @throws IllegalStateException if the login belongs to another active account
     */
    public UserAccount createUserAccount( UserAccountType type, MutableUserData userData, LoginSettings loginSettings ) {
        UserAccount conflicting = findActiveUserAccount( loginSettings.getLoginSource(), loginSettings.getLoginID() );
        if( conflicting != null ) {
            throw new IllegalStateException( "The login " + loginSettings + " belongs to another account." );
        }
        UserAccount account = createUserAccount( type, userData );
        updateLoginSettings( account.getID(), Collections.singletonList( loginSettings ), Collections.emptyList() );
        return getUserAccount( account.getID() );
    }

    /**
     * @param type the type
     * @param userData the field values, can be null
     * @return the new account
     */
    public abstract UserAccount createUserAccount( UserAccountType type, MutableUserData userData );

    /**
     * Replaces the values of the fields included in the data.
     * @param accountID the id
     * @param userData the values
     */
    public abstract void updateUserData( GUID accountID, MutableUserData userData );

    /**
     * @param accountID the id
     * @param settingsToAdd logins to add
     * @param settingsToRemove logins to remove
     * @throws IllegalStateException if a login to add belongs to another active account
     */
    public abstract void updateLoginSettings( GUID accountID, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove );

    /**
     * @param accountID the id
     * @param permissionsToAdd permissions to add
     * @param permissionsToRemove permissions to remove
     */
    public abstract void updateUserPermissions( GUID accountID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove );

    /**
     * @param accountID the id of the account to delete
     */
    public abstract void deleteUserAccount( GUID accountID );

    /**
     * @param accountID the id of the account to activate
     */
    public abstract void setUserAccountActive( GUID accountID );

    /**
     * @param accountID the id of the account to deactivate
     */
    public abstract void setUserAccountInactive( GUID accountID );

    /**
     * @param accountID the id
     * @return the account or null
     */
    public abstract UserAccount getUserAccount( GUID accountID );

    /**
     * @param key a binary data key or null for all accounts
     * @return the ids of the accounts (with binary data of this key)
     */
    public abstract Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key );

    /**
     * @param listener the listener to register
     */
    public abstract void registerListener( UserEventListener listener );

    /**
     * @param <VALUE> the type of the field's values as the caller expects it
     * @param fieldKey the key of a field
     * @return the registered field or null
     */
    public abstract <VALUE> UserField<VALUE> getField( String fieldKey );

    /**
     * @param phrase the search phrase
     * @param additionalExpressions more conditions, can be null
     * @param boostingExpressions conditions that rank entries higher, can be null
     * @param resultcount the largest number of results, 0 for all
     * @param aID the id of the search, can be null
     * @return the ids of the accounts found
     */
    public abstract SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions,
                                               int resultcount, SearchID aID );

    /**
     * @return the user index
     */
    public abstract IndexSearchEngine<GUID> getSearchEngine();

    /**
     * @param loginSource the login source
     * @param userIdentifier the login name, null for any
     * @return an active account with such a login or null
     */
    public abstract UserAccount findActiveUserAccount( String loginSource, String userIdentifier );
}
