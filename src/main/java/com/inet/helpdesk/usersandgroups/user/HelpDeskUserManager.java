package com.inet.helpdesk.usersandgroups.user;

import com.inet.authentication.LoginListener;
import com.inet.authentication.LoginProcessor;
import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.data.UserDataConnectorImpl;
import com.inet.helpdesk.login.FirstUserPermissionsHandler;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.user.persistence.HelpDeskUserPersistence;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.notification.NotificationSettings;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.controller.OpenOrderController;
import srv.controller.UserVersionManager;

/**
 * Manager for UserAccounts that uses a BaseUserManager and adds the connection creation behavior.
 *
 * @see HelpDeskUserManagerFactory
 * @see BaseUserManager
 */
public class HelpDeskUserManager extends UserManager implements ConnectionCreationListener, LoginListener
{
    /**
     * Translation messages of the help desk data resources.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.data.i18n.LanguageResources",
                                                             UserDataConnectorImpl.class );

    /**
     * Fixed account id of the administrator account
     */
    public static final GUID ADMIN_ACCOUNT_ID = new GUID( "sys02qmoxwlwprnnovhrxtx7n" );

    /**
     * Object encapsulating the search engine.
     */
    private final UserSearchEngine searchEngine;

    /**
     * Grants all permissions to the account created by the first standard login. It is set once in
     * the constructor and never null.
     */
    private final FirstUserPermissionsHandler firstUserPermissionsHandler;

    /**
     * Stays null until init(List) is called. Most methods delegate here and fail if init has not
     * run, and a second init call is rejected while it is non-null.
     */
    private BaseUserManager manager;

    /**
     * Created in init. It is told about the connection either there, if connectionCreated already
     * ran, or later in connectionCreated, so both call orders work.
     */
    private HelpDeskUserPersistence userPersistence;

    /**
     * Set only by connectionCreated. hasConnection also checks that the database connection is
     * still valid, so this flag alone does not mean the database can be reached.
     */
    private boolean connectionEstablished = false;

    /**
     * Looked up lazily from the plugin manager on first use, then cached.
     */
    private ConnectionFactory connectionFactory;

    /**
     * Temporary store data of master user that is used as long as no connection to the database is available. The data
     * of this object will be added to the available data when the master account is fetched.
     */
    private final MutableUserData customDataOfTempMasterUser = new MutableUserData();

    /**
     * Standard constructor.
     *
     * @param searchEngine the object encapsulating the search engine
     * @param firstUserPermissionsHandler the handler that grants all permissions to the first user
     * @throws IllegalArgumentException if {@code searchEngine} or {@code firstUserPermissionsHandler} is {@code null}
     */
    public HelpDeskUserManager( UserSearchEngine searchEngine,
                                final FirstUserPermissionsHandler firstUserPermissionsHandler )
    {
        if( searchEngine == null )
        {
            throw new IllegalArgumentException( "search engine must not be null" );
        }
        if( firstUserPermissionsHandler == null )
        {
            throw new IllegalArgumentException( "firstUserPermissionsHandler must not be null" );
        }

        this.searchEngine = searchEngine;
        this.firstUserPermissionsHandler = firstUserPermissionsHandler;
    }

    /**
     * Returns true, if a connection, which has possibly been created with the
     * {@link #connectionCreated()} method, is still realized.
     *
     * @return true, if a connection exists, else false
     */
    private boolean hasConnection()
    {
        // Both conditions must hold. A connection that was once created but has since become
        // invalid counts as no connection, so master-account calls fall back to the temporary
        // in-memory account.
        return connectionEstablished && getConnectionFactory().isHelpDeskDatabaseConnectionValid();
    }

    /**
     * Returns the server plugin of type {@link ConnectionFactory}.
     * 
     * @return the server plugin of type {@link ConnectionFactory}.
     */
    private ConnectionFactory getConnectionFactory()
    {
        if( connectionFactory == null )
        {
            // Plugins may not be registered yet when this manager is constructed, so the lookup is
            // deferred until the factory is first needed.
            connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        }
        return connectionFactory;
    }

    /**
     * Reads the initial information from the database.
     * <p>
     * <b>Important:</b> This method must be called before using the other
     * methods of this object or else the results of them are not defined (i.e.
     * the provider might not throw an exception because the manager is
     * currently not in use).
     *
     * @param userFields the list of user data fields that this application will
     *            use
     * @throws IOException on I/O errors
     * @throws IllegalArgumentException if {@code fields} is {@code null}
     * @throws IllegalStateException if {@link #init(List)} is called multiple
     *             times
     * @see UserField
     */
    public void init( List<UserField<Object>> userFields ) throws IOException
    {
        if( manager != null )
        {
            throw new IllegalStateException( "manager is already initialized" );
        }
        if( userFields == null )
        {
            throw new IllegalArgumentException( "list of fields must not be null" );
        }

        // Persistence is created before the BaseUserManager because the base manager takes it as a
        // constructor argument.
        userPersistence = new HelpDeskUserPersistence();
        // If connectionCreated fired before init, userPersistence was still null then. Forwarding
        // the connection here stops it from being lost.
        if( connectionEstablished )
        {
            userPersistence.connectionCreated( getConnectionFactory() );
        }

        // The anonymous subclass swaps in HelpDeskUserSearchDataCache, so the master account's
        // index entry gets the full set of allowed actions.
        manager = new BaseUserManager( userPersistence, searchEngine )
        {
            @Override
            protected UserSearchDataCache createSearchDataCache( UserPersistence persistence,
                                                                 List<UserField<Object>> userFields )
            {
                return new HelpDeskUserSearchDataCache( persistence, userFields );
            }
        };
        manager.init( userFields );
    }

    /**
     * Creates a new user account for the specified account type and user data.
     *
     * @param type the type of the user account to create
     * @param userData the user data to store for the newly created account or
     *            {@code null} if no data shall be stored
     * @return the newly created user account
     * @throws IllegalArgumentException if the user data contains the user ID field
     */
    @Override
    public UserAccount createUserAccount( UserAccountType type, MutableUserData userData )
    {
        // Administrator accounts are exempt from the named-user license limit. Every other type
        // fails here once the limit is reached.
        if( type != UserAccountType.Administrator )
        {
            throwIfNoMoreUsersAllowed( false );
        }

        // The user ID field is assigned by the persistence layer, so callers may not supply it.
        if( userData != null && userData.containsField( HDUsersAndGroups.FIELD_USER_ID ) )
        {
            String msg = String.format( "User account could not be created because field \"%s\" is already defined",
                                        HDUsersAndGroups.FIELD_USER_ID.getKey() );
            throw new IllegalArgumentException( msg );
        }
        UserAccount account = manager.createUserAccount( type, userData );

        // The version is bumped only after the account exists, because its ID is not known before
        // that.
        UserVersionManager.getInstance().incUserVersion( account.getID() );
        // This check runs after creation, so the new account is already in the search index and
        // counts toward the limit of two.
        if( isFirstStandardLogin( type ) )
        {
            firstUserPermissionsHandler.giveFirstUserAllPermissions( account.getID(), this,
                                                                     UserGroupManager.getInstance() );
        }
        // The license count is cached. Resetting it makes the next check include the new account.
        HdLicenseObserver.resetLicenseCount();
        activateSystemNotificationForEmail( account );

        return account;
    }

    /**
     * Enables the email dispatching of system notifications for a newly created account.
     * 
     * @param account the newly created account
     */
    private void activateSystemNotificationForEmail( UserAccount account )
    {
        Map<String, Map<String, Boolean>> activeStatesMap = new HashMap<>();
        Map<String, Boolean> map = new HashMap<>();
        map.put( "notificationdispatcher.email", Boolean.TRUE );
        activeStatesMap.put( "system", map );
        NotificationSettings settings = new NotificationSettings( activeStatesMap, true );
        // This overwrites any existing notification settings with a map that only enables email
        // for the "system" category.
        updateUserData( account.getID(), UsersAndGroups.FIELD_NOTIFICATIONSETTINGS,
                        old -> new Json().toJson( settings ) );
    }

    /**
     * Throws an {@link IllegalStateException} if no more users are allowed for the current system license context.
     *
     * @param reactivating true if this check is made during the reactivation of a user
     * @throws IllegalStateException if no more users are allowed for the current system license context.
     */
    private void throwIfNoMoreUsersAllowed( boolean reactivating ) throws IllegalStateException
    {
        int userCount = HdLicenseObserver.getCountOfNamedUsers();
        // A maximum of -1 or lower means unlimited. Otherwise a count equal to the maximum already
        // blocks the request, so with max 10 and 10 named users, the 11th is refused.
        if( HdLicenseObserver.getMaxUsers() > -1 && userCount >= HdLicenseObserver.getMaxUsers() )
        {
            throw new IllegalStateException( reactivating
                ? MSG.getMsg( "error.maxusers.exceeded.reactivate" )
                : MSG.getMsg( "error.maxusers.exceeded.newuser" ) );
        }
    }

    /**
     * The first person that can log into HelpDesk, should be an administrator for the system.
     *
     * @param accounttype the type of the newly created account
     * @return true if the master and admin accounts were never used and there are at most two standard accounts
     */
    private boolean isFirstStandardLogin( UserAccountType accounttype )
    {
        if( accounttype != UserAccountType.Standard )
            return false;

        // If the master or admin account has ever been accessed, the system has already been set
        // up, and no automatic grant happens.
        UserAccount masterAccount = getUserAccount( MASTER_ACCOUNT_ID );
        if( masterAccount != null && masterAccount.getLastAccess() != 0 )
            return false;

        UserAccount adminAccount = getUserAccount( ADMIN_ACCOUNT_ID );
        if( adminAccount != null && adminAccount.getLastAccess() != 0 )
            return false;

        SearchCommand command = new SearchCommand( "useraccounttype",
                                                   SearchCondition.SearchTermOperator.Equals,
                                                   UserAccountType.Standard.name() );
        // A limit of 3 is enough to tell "at most two" from "more than two" without counting every
        // standard account.
        command.setResultLimit( 3 );
        SearchResult<GUID> result = getSearchEngine().search( command );
        int count = result.getEntries().size();
        return count <= 2;
    }

    /**
     * Updates user account data for the specified account ID by only replacing
     * field values in the specified user data.
     *
     * @param accountID the user account ID of the account to update
     * @param userData the user data to update
     * @throws IllegalArgumentException if the user data contains the user ID field
     */
    @Override
    public void updateUserData( GUID accountID, MutableUserData userData )
    {
        // Without a valid connection, master-account changes are only buffered in memory and
        // merged into the temporary master account. No version bump, license reset or order
        // notification happens in this case.
        if( !hasConnection() && MASTER_ACCOUNT_ID.equals( accountID ) )
        {
            // Keep the data for the temporary master account while no database connection exists
            synchronized( customDataOfTempMasterUser )
            {
                // userData must not be null on this path, or this line throws
                // NullPointerException.
                userData.getIncludedFields()
                        .forEach( field -> customDataOfTempMasterUser.put( field, userData.get( field ) ) );
            }
            return;
        }

        if( userData != null && userData.containsField( HDUsersAndGroups.FIELD_USER_ID ) )
        {
            String msg = String.format( "Data of user account with ID \"%s\" could not be updated"
                                        + " because field \"%s\" may not be redefined",
                                        accountID,
                                        HDUsersAndGroups.FIELD_USER_ID.getKey() );
            throw new IllegalArgumentException( msg );
        }
        // The version is incremented only after the update succeeds, so a rejected update leaves
        // the version unchanged.
        manager.updateUserData( accountID, userData );
        UserVersionManager.getInstance().incUserVersion( accountID );
        OpenOrderController ooc = ServerUtilities.getOpenOrderController();

        UserField<?> freiauswahlUserField = ooc.getFreiauswahlUserField();
        boolean changeOfSelectedFreiauswahlField = freiauswahlUserField != null
                        && userData.containsField( freiauswahlUserField );

        // Open orders are refreshed only when a field that orders depend on has changed. userData
        // must be non-null here.
        if( changeOfSelectedFreiauswahlField || userData.containsField( HDUsersAndGroups.FIELD_LOCATION_ID )
                        || userData.containsField( HDUsersAndGroups.FIELD_GROUP_ID ) )
            ooc.notifyUserChangeToOrders( accountID );
    }

    /**
     * Updates user account data for the specified account ID by only replacing field values in the specified user data.
     * <p>
     * Note that {@code valueProvider.apply(previousValue)} should be called by this method or a similar method exactly
     * once per invocation. Otherwise {@code valueProvider} may be called with {@code previousValue == null} because of
     * a modification of the user data by another thread between the retrieval of the current value and the update of
     * the new value.
     *
     * @param <VALUE> type of the value of the field to update
     * @param accountID the user account ID of the account to update
     * @param field the field of which to update the value
     * @param valueProvider takes the previous value and returns the new value
     * @throws NullPointerException if {@code accountID} or {@code field} is {@code null}
     */
    public <VALUE> void updateUserData( GUID accountID, UserField<VALUE> field, Function<VALUE, VALUE> valueProvider )
    {
        // Unlike the MutableUserData overload, this passes straight through. It does not buffer
        // data for the temporary master account and does not bump the user version.
        manager.updateUserData( accountID, field, valueProvider );
    }

    /**
     * Updates login settings for the specified account ID by adding and removing
     * the specified collections of login settings.
     *
     * @param accountID the user account ID of the account to update
     * @param settingsToAdd login settings to add to the user account; if you
     *            want to remove a specific login setting, you must add it to
     *            {@code settingsToRemove} and not to {@code settingsToAdd}
     * @param settingsToRemove login settings to remove from the user account;
     *            you may have a specific login setting to removed active after
     *            this operation by setting its {@link LoginSettings#isActive()}
     *            attribute to {@code true} and adding it to {@code
     *            settingsToRemove}
     * @throws IllegalStateException if the specified combination of login
     *             settings to add and removed contains a reference to another
     *             active user account
     */
    @Override
    public void updateLoginSettings( GUID accountID,
                                     List<LoginSettings> settingsToAdd,
                                     List<LoginSettings> settingsToRemove )
    {
        manager.updateLoginSettings( accountID, settingsToAdd, settingsToRemove );
        UserVersionManager.getInstance().incUserVersion( accountID );
    }

    /**
     * Updates the list of permissions for the specified account ID by adding
     * and removing the specified set of permissions.
     *
     * @param accountID the user account ID of the account to update
     * @param permissionsToAdd the set of permissions to add to the user account
     * @param permissionsToRemove the set of permissions to remove from the user
     *            account
     */
    @Override
    public void updateUserPermissions( GUID accountID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove )
    {
        manager.updateUserPermissions( accountID, permissionsToAdd, permissionsToRemove );
        UserVersionManager.getInstance().incUserVersion( accountID );
        // Permission changes can change which users count as named users, so the cached license
        // count is cleared.
        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * Deletes the user account for the specified account ID.
     *
     * @param accountID the user account ID of the account to delete
     */
    @Override
    public void deleteUserAccount( GUID accountID )
    {
        // The fixed admin account can never be deleted. The exception message is localized for the
        // current thread's locale.
        if( ADMIN_ACCOUNT_ID.equals( accountID ) )
        {
            throw new IllegalArgumentException( HDFieldDisplayNameProvider.MSG.getMsg( ClientLocale.getThreadLocale(),
                                                                                       "forbiddenaccountdeletion.administrator" ) );
        }
        UserAccount account = manager.getUserAccount( accountID );
        // Deleting an unknown ID does nothing and does not throw.
        if( account == null )
            return;
        String sperrvermerk = account.getValue( UsersAndGroups.FIELD_USER_LOCKED );
        if( sperrvermerk != null )
        {
            // The lock note is HTML-encoded because it is put into a message that may be rendered.
            throw new IllegalArgumentException( "Cannot delete because user is LOCKED: "
                                                + StringFunctions.encodeHTML( sperrvermerk ) );
        }
        manager.deleteUserAccount( accountID );

        // Versions are removed, not incremented, because the account no longer exists.
        UserVersionManager.getInstance().removeVersions( accountID );
        HdLicenseObserver.resetLicenseCount();
        ServerUtilities.getOpenOrderController().notifyUserChangeToOrders( accountID );
    }

    /**
     * Reactivates the user account for the specified account ID.
     *
     * @param accountID the user account ID of the account to set to active
     * @throws IllegalStateException if no more users are allowed for the current system license context.
     */
    @Override
    public void setUserAccountActive( GUID accountID )
    {
        // The license check runs before reactivation, so a refused reactivation leaves the account
        // inactive.
        throwIfNoMoreUsersAllowed( true );
        manager.setUserAccountActive( accountID );
        UserVersionManager.getInstance().incUserVersion( accountID );
        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * Sets the user account to inactive for the specified account ID.
     *
     * @param accountID the user account ID of the account to set to inactive
     */
    @Override
    public void setUserAccountInactive( GUID accountID )
    {
        manager.setUserAccountInactive( accountID );
        UserVersionManager.getInstance().incUserVersion( accountID );
        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * Returns the binary data of the specified type for the given account ID.
     *
     * @param accountID the user account ID to retrieve the data for
     * @param key the type of the binary data stream to retrieve an
     *            {@link InputStream} for
     * @return the binary data of the specified type and account ID or
     *         {@code null} if no such binary data exists for that type and
     *         account ID
     */
    public InputStream getBinaryData( GUID accountID, BinaryDataKey key )
    {
        // The temporary master account has no stored binary data while there is no connection.
        if( !hasConnection() && MASTER_ACCOUNT_ID.equals( accountID ) )
            return null;
        return manager.getBinaryData( accountID, key );
    }

    /**
     * Stores the specified binary data of the specified type of the specified
     * account ID given the number of bytes of the stream (as specified in the
     * corresponding {@link BinaryDataKey}.
     * <p>
     * This method will overwrite any previously saved binary data of the
     * specified type.
     *
     * @param aID the user account ID
     * @param key the type of the binary data stream to store
     * @param data an input stream with the binary data to store; this method
     *            will take care of closing the specified input stream
     * @param length the length of the specified data in bytes
     * @throws NullPointerException if any argument is {@code null} or
     *             {@code key} has a negative byte count
     */
    public void storeBinaryData( GUID aID, BinaryDataKey key, InputStream data, int length )
    {
        manager.storeBinaryData( aID, key, data, length );
    }

    /**
     * Deletes the binary data of the specified type of the specified account.
     *
     * @param aID the user account ID
     * @param key the type of binary data to delete
     * @throws NullPointerException if any argument is {@code null}
     */
    public void deleteBinaryData( GUID aID, BinaryDataKey key )
    {
        manager.deleteBinaryData( aID, key );
    }

    /**
     * Returns the user account identified by the specified user account ID or
     * {@code null} if no such account exists.
     *
     * @param accountID the user account ID to retrieve the user account for
     * @return the user account identified by the specified user account ID or
     *         {@code null} if no such account exists
     */
    @Override
    public UserAccount getUserAccount( GUID accountID )
    {
        // This compares identity, not equals. The privileged ID must always be passed to the base
        // manager, so it never receives the temporary master account.
        if( PRIVILEGED_ACCOUNT_ID != accountID // Important: Do not return null for this account in any case
                        && !hasConnection()
                        && MASTER_ACCOUNT_ID.equals( accountID ) )
        {
            // A new temporary object is built on every call. Its timestamps are the current time,
            // not real access times.
            return createTempMasterAccount();
        }
        return manager.getUserAccount( accountID );
    }

    /**
     * Returns the user accounts for the specified user account IDs.
     *
     * @param accountIDs a list of user account IDs to retrieve the user accounts for
     * @return the user accounts for the specified user account IDs
     */
    public List<UserAccount> getUserAccounts( List<GUID> accountIDs )
    {
        return manager.getUserAccounts( accountIDs );
    }

    /**
     * Returns an iterator over the user account IDs that have binary data of the
     * specified type attached to them.
     *
     * @param key the type of binary data
     * @return an iterator over the user account IDs that have binary data of
     *         the specified type attached to them
     */
    public Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key )
    {
        return manager.getIteratorOverUserAccountIDs( key );
    }

    /**
     * Registers a listener object to be called if an event occurs.
     *
     * @param listener the listener object to register
     */
    @Override
    public void registerListener( UserEventListener listener )
    {
        manager.registerListener( listener );
    }

    /**
     * De-registers a listener object.
     *
     * @param listener the listener object to de-register
     */
    public void unregisterListener( UserEventListener listener )
    {
        manager.unregisterListener( listener );
    }

    /**
     * Returns all registered fields.
     *
     * @return all registered fields
     */
    public List<UserField<?>> getAllFields()
    {
        return manager.getAllFields();
    }

    /**
     * Returns the user field for the specified key or {@code null} if no such
     * field exists.
     *
     * @param fieldKey the key of the field or {@code null} if no field with
     *            that key exists
     * @return the user field for the specified key or {@code null} if no such
     *         field exists
     */
    @Override
    public UserField<Object> getField( String fieldKey )
    {
        return manager.getField( fieldKey );
    }

    /**
     * Retrieves a list of user account IDs where each user account ID identifies
     * a user account that matches the specified search word or search
     * expression.
     *
     * @param phrase the search phrase
     * @param additionalExpressions possibly empty list of additional
     *            expressions or {@code null}
     * @param boostingExpressions possibly empty list of additional boosting expressions or {@code null}
     * @param resultcount the limit of the user account IDs to return or {@code 0} if all user account IDs shall be returned
     * @param aID the search ID of the search operation for correlation with
     *            updates
     * @return a list of user account IDs where each user account ID identifies
     *         a user account that matches the specified search word or search
     *         expression
     * @throws NullPointerException if phrase, additionalExpressions or boostingExpressions are {@code null}
     */
    @Override
    public SearchResult<GUID> search( String phrase,
                                      List<SearchExpression> additionalExpressions,
                                      List<SearchExpression> boostingExpressions,
                                      int resultcount,
                                      SearchID aID )
    {
        return manager.search( phrase, additionalExpressions, boostingExpressions, resultcount, aID );
    }

    /**
     * Returns the object encapsulating the search engine.
     *
     * @return the object encapsulating the search engine
     */
    @Override
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return manager.getSearchEngine();
    }

    /**
     * Returns the active user account for the specified login source and user
     * identifier. This method must return {@code null} if no active account
     * exists that has at least one login setting with a login source and a user
     * identifier that equals the specified login source and user identifier.
     *
     * @param loginSource the login source
     * @param userIdentifier the user identifier or {@code null} if no
     *            restriction on user identifiers is to be applied
     * @return the active user account with the specified {@code loginSource}
     *         and {@code userIdentifier}
     * @throws NullPointerException if {@code loginSource} is {@code null}
     */
    @Override
    public UserAccount findActiveUserAccount( String loginSource, String userIdentifier )
    {
        // The matching is case-sensitive: login source "master" with user identifier "Master".
        if( "master".equals( loginSource )
            && "Master".equals( userIdentifier )
            && !hasConnection() )
        {
            return createTempMasterAccount();
        }
        return manager.findActiveUserAccount( loginSource, userIdentifier );
    }

    private UserAccount createTempMasterAccount()
    {
        long currentTimeMillis = System.currentTimeMillis();
        List<LoginSettings> loginSettings = new ArrayList<>();
        // The empty third argument matches the login settings the master login lookup expects
        // while there is no connection.
        loginSettings.add( new LoginSettings( "master", "Master", "" ) );
        List userFields = ServerPluginManager.getInstance().get( UserField.class );
        // The user ID field is excluded so the temporary account never carries one, which matches
        // the rule that callers may not supply it.
        userFields.remove( HDUsersAndGroups.FIELD_USER_ID );
        MutableUserData userData;
        synchronized( customDataOfTempMasterUser )
        {
            // The buffered master data is copied under the same lock that updateUserData uses to
            // write it.
            userData = customDataOfTempMasterUser.copyWithSpecifiedFieldsOnly( userFields, true );
        }

        return UserAccount.createForActiveUser( MASTER_ACCOUNT_ID,
                                                UserAccountType.Administrator,
                                                currentTimeMillis,
                                                currentTimeMillis,
                                                userData,
                                                loginSettings,
                                                Collections.emptySet() );
    }

    /**
     * Stores the specified authentication group names for the current user into the database.
     *
     * @param userAccount the user account of the current user
     * @param authGroupManager the manager for reading authentication groups from the database
     */
    public void userLoggedIn( UserAccount userAccount, LoginProcessor authGroupManager )
    {
        // Without a connection, authentication groups cannot be stored. The login continues with
        // only a warning logged.
        if( !hasConnection() )
        {
            HDLogger.warn( "Cannot update current User's authentication groups because connection to the database is not established." );
            return;
        }
        manager.userLoggedIn( userAccount, authGroupManager );
        HdLicenseObserver.resetLicenseCount( );	//The count of named users might be increased by this method call
    }

    /**
     * Returns a login processor that provides the encapsulated user with
     * authentication group delivering sources but that does not allow but
     * ignores changes.
     *
     * @param accountID the user account ID of the current user
     * @return a login processor to gather authentication group data for the
     *         current user
     */
    public LoginProcessor getNonSessionLoginProcessor( GUID accountID )
    {
        return manager.getNonSessionLoginProcessor( accountID );
    }

    /**
     * Configures the UserManager to use the newly created connection and resets the license count.
     */
    @Override
    public void connectionCreated()
    {
        // The flag is set first. If init has not run yet, userPersistence is null, and init
        // forwards the connection later instead.
        connectionEstablished = true;
        if( userPersistence != null )
        {
            userPersistence.connectionCreated( getConnectionFactory() );
        }
        // The named-user count may differ once database data is available, so the cached count is
        // cleared.
        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * {@inheritDoc}
     */
    public Set<GUID> getAuthGroupMemberIDs( String groupID )
    {
        return manager.getAuthGroupMemberIDs( groupID );
    }

    /**
     * Returns all names of the authentication groups the specified user account is a member of.
     *
     * @param accountID the user account to retrieve the groups for
     * @return all names of the authentication groups the specified user account is a member of
     */
    public Set<String> getAuthGroupsForUser( GUID accountID )
    {
        return manager.getAuthGroupsForUser( accountID );
    }

    /**
     * {@inheritDoc}
     */
    public List<LoginSettings> findConflictingLoginSettings( GUID accountID )
    {
        return manager.findConflictingLoginSettings( accountID );
    }

    public long getAccountFileSize( GUID accountId )
    {
        return manager.getAccountFileSize( accountId );
    }

}
