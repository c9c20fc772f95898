// Stand-in for the platform's com.inet.usersandgroups.api.user.BaseUserManager, written from its callers in this tree.
package com.inet.usersandgroups.api.user;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

/**
 * The user manager that keeps the accounts in a {@link UserPersistence}, indexes them in a {@link UserSearchEngine}
 * and tells the registered {@link UserEventListener}s. Accounts come from authentication sources only through their
 * logins here, so there are no members of authentication groups.
 */
public class BaseUserManager extends UserManager {

    private final UserPersistence                persistence;

    private final UserSearchEngine               searchEngine;

    private final Map<String, UserField<Object>> fields    = new LinkedHashMap<>();

    private final List<UserEventListener>        listeners = new CopyOnWriteArrayList<>();

    private UserSearchDataCache                  cache;

    /**
     * @param persistence the store of the accounts
     * @param searchEngine the user index
     */
    public BaseUserManager( UserPersistence persistence, UserSearchEngine searchEngine ) {
        this.persistence = persistence;
        this.searchEngine = searchEngine;
    }

    /**
     * Sets the fields, initializes the persistence and starts the index.
     * @param userFields the registered user fields
     * @throws IOException if the index cannot be created
     */
    public void init( List<UserField<Object>> userFields ) throws IOException {
        if( cache != null ) {
            throw new IllegalStateException( "manager is already initialized" );
        }
        for( UserField<Object> field : userFields ) {
            fields.put( field.getKey(), field );
        }
        persistence.init( userFields );
        cache = createSearchDataCache( persistence, userFields );
        searchEngine.init( cache );
        Thread thread = new Thread( this::createMasterAccountIfMissing, "Master account" );
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * The master account (login "master"/"Master") always exists; it is created once the persistence has its
     * database (reading the account ids waits for it).
     */
    private void createMasterAccountIfMissing() {
        try {
            persistence.getUserAccountIdIterator( null );
            if( !persistence.hasUserDataFor( MASTER_ACCOUNT_ID ) ) {
                long now = System.currentTimeMillis();
                persistence.saveNew( MASTER_ACCOUNT_ID, UserAccountType.Administrator, now, 0, true, new MutableUserData() );
                UserAccount master = persistence.updateLoginSettings( MASTER_ACCOUNT_ID, now, Collections.singletonList( new LoginSettings( "master", "Master", "" ) ),
                                                                      Collections.emptyList() );
                cache.accountAdded( master );
            }
        } catch( Throwable th ) {
            UsersAndGroups.LOGGER.error( th );
        }
    }

    /**
     * @param persistence the store of the accounts
     * @param userFields the registered user fields
     * @return the data of the user index
     */
    protected UserSearchDataCache createSearchDataCache( UserPersistence persistence, List<UserField<Object>> userFields ) {
        return new UserSearchDataCache( persistence, userFields );
    }

    private static void validate( MutableUserData userData ) {
        for( UserField<Object> field : userData.getIncludedFields() ) {
            field.validate( userData.get( field ) );
        }
    }

    @Override
    public UserAccount createUserAccount( UserAccountType type, MutableUserData userData ) {
        MutableUserData data = userData == null ? new MutableUserData() : userData;
        validate( data );
        UserAccount account = persistence.saveNew( new GUID(), type, System.currentTimeMillis(), 0, true, data );
        cache.accountAdded( account );
        return account;
    }

    @Override
    public void updateUserData( GUID accountID, MutableUserData userData ) {
        if( userData == null || userData.isEmpty() ) {
            return;
        }
        validate( userData );
        UserAccount old = persistence.load( accountID );
        if( old == null ) {
            throw new IllegalArgumentException( "There is no user account " + accountID );
        }
        cache.accountChanged( old, persistence.updateData( accountID, System.currentTimeMillis(), userData ) );
    }

    /**
     * Sets the value of one field from its previous value.
     * @param <VALUE> the type of the value
     * @param accountID the id
     * @param field the field
     * @param valueProvider gives the new value for the previous one
     */
    public synchronized <VALUE> void updateUserData( GUID accountID, UserField<VALUE> field, Function<VALUE, VALUE> valueProvider ) {
        UserAccount account = getUserAccount( accountID );
        if( account == null ) {
            throw new IllegalArgumentException( "There is no user account " + accountID );
        }
        MutableUserData data = new MutableUserData();
        data.put( field, valueProvider.apply( account.getValue( field ) ) );
        updateUserData( accountID, data );
    }

    @Override
    public void updateLoginSettings( GUID accountID, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove ) {
        List<LoginSettings> add = settingsToAdd == null ? Collections.emptyList() : settingsToAdd;
        List<LoginSettings> remove = settingsToRemove == null ? Collections.emptyList() : settingsToRemove;
        for( LoginSettings settings : add ) {
            UserAccount other = findActiveUserAccount( settings.getLoginSource(), settings.getLoginID() );
            if( other != null && !other.getID().equals( accountID ) ) {
                throw new IllegalStateException( "The login " + settings + " belongs to another account." );
            }
        }
        UserAccount old = persistence.load( accountID );
        cache.accountChanged( old, persistence.updateLoginSettings( accountID, System.currentTimeMillis(), add, remove ) );
    }

    @Override
    public void updateUserPermissions( GUID accountID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove ) {
        Set<String> add = new HashSet<>();
        Set<String> remove = new HashSet<>();
        if( permissionsToAdd != null ) {
            permissionsToAdd.forEach( p -> add.add( p.getKey() ) );
        }
        if( permissionsToRemove != null ) {
            permissionsToRemove.forEach( p -> remove.add( p.getKey() ) );
        }
        UserAccount old = persistence.load( accountID );
        cache.accountChanged( old, persistence.updatePermissions( accountID, System.currentTimeMillis(), add, remove ) );
    }

    @Override
    public void deleteUserAccount( GUID accountID ) {
        UserAccount account = persistence.load( accountID );
        if( account == null ) {
            return;
        }
        for( UserEventListener listener : listeners ) {
            listener.userAccountBeforeDeleted( account );
        }
        persistence.delete( accountID );
        cache.accountRemoved( account );
    }

    @Override
    public void setUserAccountActive( GUID accountID ) {
        setActive( accountID, true );
    }

    @Override
    public void setUserAccountInactive( GUID accountID ) {
        setActive( accountID, false );
    }

    private void setActive( GUID accountID, boolean active ) {
        UserAccount old = persistence.load( accountID );
        cache.accountChanged( old, persistence.setAccountActive( accountID, System.currentTimeMillis(), active ) );
    }

    @Override
    public UserAccount getUserAccount( GUID accountID ) {
        if( accountID == null ) {
            return null;
        }
        if( PRIVILEGED_ACCOUNT_ID.equals( accountID ) ) {
            return UserAccount.createForActiveUser( PRIVILEGED_ACCOUNT_ID, UserAccountType.Administrator, 0, 0, null, null, null );
        }
        return persistence.load( accountID );
    }

    /**
     * @param accountIDs the ids
     * @return the existing accounts
     */
    public List<UserAccount> getUserAccounts( List<GUID> accountIDs ) {
        return persistence.load( accountIDs );
    }

    @Override
    public Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key ) {
        return persistence.getUserAccountIdIterator( key == null ? null : key.getKey() );
    }

    /**
     * @param accountID the id
     * @param key the kind of data
     * @return the data or null
     */
    public InputStream getBinaryData( GUID accountID, BinaryDataKey key ) {
        return persistence.loadBinaryData( accountID, key.getKey() );
    }

    /**
     * @param accountID the id
     * @param key the kind of data
     * @param data the data, closed by this method
     * @param length the number of bytes
     */
    public void storeBinaryData( GUID accountID, BinaryDataKey key, InputStream data, int length ) {
        persistence.saveBinaryData( accountID, key.getKey(), data, length );
    }

    /**
     * @param accountID the id
     * @param key the kind of data
     */
    public void deleteBinaryData( GUID accountID, BinaryDataKey key ) {
        persistence.deleteBinaryData( accountID, key.getKey() );
    }

    @Override
    public void registerListener( UserEventListener listener ) {
        listeners.add( listener );
    }

    /**
     * @param listener the listener to remove
     */
    public void unregisterListener( UserEventListener listener ) {
        listeners.remove( listener );
    }

    /**
     * @return the registered fields
     */
    public List<UserField<?>> getAllFields() {
        return new ArrayList<>( fields.values() );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public <VALUE> UserField<VALUE> getField( String fieldKey ) {
        return (UserField<VALUE>)(UserField<?>)fields.get( fieldKey );
    }

    @Override
    public SearchResult<GUID> search( String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions, int resultcount,
                                      SearchID aID ) {
        IndexSearchEngine<GUID> engine = getSearchEngine();
        SearchCommand command = new TextSearchCommandBuilder( engine, phrase ).build();
        if( additionalExpressions != null ) {
            command.getSearchExpression().addAll( additionalExpressions );
        }
        if( boostingExpressions != null ) {
            boostingExpressions.forEach( command::addBoostingExpression );
        }
        if( resultcount > 0 ) {
            command.setResultLimit( resultcount );
        }
        if( aID != null ) {
            command.setID( aID );
        }
        return engine.search( command );
    }

    @Override
    public IndexSearchEngine<GUID> getSearchEngine() {
        return searchEngine.getSearchEngine();
    }

    @Override
    public UserAccount findActiveUserAccount( String loginSource, String userIdentifier ) {
        if( loginSource == null ) {
            throw new NullPointerException( "loginSource" );
        }
        Iterator<GUID> candidates;
        if( userIdentifier != null && searchEngine.isIndexReady() ) {
            String token = SearchTagLoginSettings.settingsAsToken( loginSource, userIdentifier );
            candidates = getSearchEngine().simpleSearch( new SearchCommand( "loginsettings", SearchCondition.SearchTermOperator.Equals, token ) ).iterator();
        } else {
            candidates = persistence.getUserAccountIdIterator( null );
        }
        while( candidates.hasNext() ) {
            UserAccount account = persistence.load( candidates.next() );
            if( account == null || !account.isActive() ) {
                continue;
            }
            for( LoginSettings settings : account.getLoginSettingsFor( loginSource ) ) {
                if( userIdentifier == null || userIdentifier.equalsIgnoreCase( settings.getLoginID() ) ) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Records the login of an account as its last access.
     * @param userAccount the account
     * @param loginProcessor the login
     */
    public void userLoggedIn( UserAccount userAccount, LoginProcessor loginProcessor ) {
        UserAccount old = persistence.load( userAccount.getID() );
        cache.accountChanged( old, persistence.setLastAccess( userAccount.getID(), System.currentTimeMillis() ) );
    }

    /**
     * @param accountID the id
     * @return a login of the account that is not bound to a session
     */
    public LoginProcessor getNonSessionLoginProcessor( GUID accountID ) {
        UserAccount account = getUserAccount( accountID );
        List<LoginSettings> logins = account == null ? Collections.emptyList() : account.getLoginSettings();
        LoginSettings first = logins.isEmpty() ? null : logins.get( 0 );
        return new LoginProcessor( first == null ? null : first.getLoginSource(), first == null ? null : first.getLoginID(), accountID );
    }

    @Override
    public Set<GUID> getAuthGroupMemberIDs( String groupID ) {
        return Collections.emptySet();
    }

    /**
     * @param accountID the id
     * @return the names of the authentication groups of the account; none here
     */
    public Set<String> getAuthGroupsForUser( GUID accountID ) {
        return Collections.emptySet();
    }

    /**
     * @param accountID the id
     * @return the logins of the account that another active account has too
     */
    public List<LoginSettings> findConflictingLoginSettings( GUID accountID ) {
        List<LoginSettings> result = new ArrayList<>();
        UserAccount account = getUserAccount( accountID );
        if( account == null ) {
            return result;
        }
        for( LoginSettings settings : account.getLoginSettings() ) {
            UserAccount other = findActiveUserAccount( settings.getLoginSource(), settings.getLoginID() );
            if( other != null && !other.getID().equals( accountID ) ) {
                result.add( settings );
            }
        }
        return result;
    }

    /**
     * @param accountId the id
     * @return the size of the files of the account in bytes
     */
    public long getAccountFileSize( GUID accountId ) {
        return persistence.getAccountFileSize( accountId );
    }
}
