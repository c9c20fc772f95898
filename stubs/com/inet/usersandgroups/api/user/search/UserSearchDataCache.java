// Stand-in for the platform's com.inet.usersandgroups.api.user.search.UserSearchDataCache, written from its callers in this tree.
package com.inet.usersandgroups.api.user.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagLocked;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;
import com.inet.usersandgroups.user.search.SearchTagUserPermissions;

/**
 * The data of the user index: the accounts of the user persistence as maps of tag key to value. The user manager
 * tells it about every change, and it passes them on to the index.
 */
public class UserSearchDataCache extends AbstractSearchDataCache<GUID> {

    private final UserPersistence        persistence;

    private final List<UserField<Object>> userFields;

    /**
     * @param persistence the user persistence
     * @param userFields the registered user fields
     */
    public UserSearchDataCache( UserPersistence persistence, List<UserField<Object>> userFields ) {
        this.persistence = persistence;
        this.userFields = new ArrayList<>( userFields );
    }

    /**
     * @return the tags of the user index: those of the searchable fields and the account's own (its display name too)
     */
    public List<SearchTag> getSearchTags() {
        List<SearchTag> tags = new ArrayList<>();
        for( UserField<Object> field : userFields ) {
            if( field.getSearchTag() != null ) {
                tags.add( field.getSearchTag() );
            }
        }
        tags.add( new SearchTag( "name", TextSearchTokenizer.DEFAULT, 1000, "name", true ) );
        tags.add( new SearchTag( "useraccountid", SearchDataType.String, false, 0, "useraccountid", false ) );
        tags.add( new SearchTag( "useraccounttype", SearchDataType.String, false, 0, "useraccounttype", false ) );
        tags.add( new SearchTagActive() );
        tags.add( new SearchTagLocked() );
        tags.add( new SearchTagLoginSettings() );
        tags.add( new SearchTagUserPermissions() );
        return tags;
    }

    @Override
    public Iterator<GUID> iterator() {
        return persistence.getUserAccountIdIterator( null );
    }

    @Override
    public Map<String, Object> getCacheEntry( GUID id ) {
        UserAccount account = persistence.load( id );
        return account == null ? null : toMap( account, false );
    }

    /**
     * The values of an account by tag key.
     * @param userAccount the account
     * @param hasAuthGroupNames whether the account has names of authentication groups
     * @return the values
     */
    protected Map<String, Object> toMap( UserAccount userAccount, boolean hasAuthGroupNames ) {
        Map<String, Object> map = new HashMap<>();
        for( UserField<Object> field : userFields ) {
            if( field.getSearchTag() != null ) {
                map.put( field.getSearchTag().getTag(), userAccount.getValue( field ) );
            }
        }
        map.put( "name", userAccount.getDisplayName() );
        map.put( "useraccountid", userAccount.getID().toString() );
        map.put( "useraccounttype", userAccount.getAccountType().name() );
        map.put( "active", SearchTagActive.valueAsInt( userAccount.isActive() ) );
        map.put( "locked", SearchTagLocked.valueAsInt( userAccount.getValue( UsersAndGroups.FIELD_USER_LOCKED ) != null ) );
        List<String> logins = new ArrayList<>();
        for( LoginSettings settings : userAccount.getLoginSettings() ) {
            logins.add( SearchTagLoginSettings.settingsAsToken( settings.getLoginSource(), settings.getLoginID() ) );
        }
        map.put( "loginsettings", logins );
        List<String> permissions = new ArrayList<>();
        for( Permission permission : userAccount.getPermissions() ) {
            permissions.add( permission.getKey() );
        }
        map.put( "permissions", permissions );
        return map;
    }

    /**
     * Tells the index about a new account.
     * @param account the account
     */
    public void accountAdded( UserAccount account ) {
        Map<String, Object> data = toMap( account, false );
        for( SearchDataCacheChangeListener<GUID> l : getListeners() ) {
            l.entryAdded( account.getID(), data );
        }
    }

    /**
     * Tells the index about a changed account.
     * @param oldAccount the account before, can be null
     * @param newAccount the account after
     */
    public void accountChanged( UserAccount oldAccount, UserAccount newAccount ) {
        if( oldAccount == null ) {
            accountAdded( newAccount );
            return;
        }
        Map<String, Object> oldData = toMap( oldAccount, false );
        Map<String, Object> newData = toMap( newAccount, false );
        for( SearchDataCacheChangeListener<GUID> l : getListeners() ) {
            l.entryChanged( newAccount.getID(), oldData, newData );
        }
    }

    /**
     * Tells the index about a deleted account.
     * @param account the account
     */
    public void accountRemoved( UserAccount account ) {
        Map<String, Object> data = toMap( account, false );
        for( SearchDataCacheChangeListener<GUID> l : getListeners() ) {
            l.entryRemoved( account.getID(), data );
        }
    }
}
