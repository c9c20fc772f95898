// Stand-in for the platform's com.inet.usersandgroups.api.user.persistence.UserPersistence, written from its callers in this tree.
package com.inet.usersandgroups.api.user.persistence;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * Stores user accounts. The methods that change an account return it as stored.
 */
public interface UserPersistence {

    /**
     * @param userFields the registered user fields
     */
    void init( List<UserField<Object>> userFields );

    /**
     * @param accountID the id of the new account
     * @param type its type
     * @param lastModified the time of the change
     * @param lastAccess the time of the last login, 0 if never
     * @param active whether it is active
     * @param userData its field values
     * @return the stored account
     */
    UserAccount saveNew( GUID accountID, UserAccountType type, long lastModified, long lastAccess, boolean active, MutableUserData userData );

    /**
     * @param accountID the id
     * @param lastModified the time of the change
     * @param userData the field values to replace
     * @return the stored account
     */
    UserAccount updateData( GUID accountID, long lastModified, MutableUserData userData );

    /**
     * @param accountID the id
     * @param lastModified the time of the change
     * @param settingsToAdd logins to add
     * @param settingsToRemove logins to remove
     * @return the stored account
     */
    UserAccount updateLoginSettings( GUID accountID, long lastModified, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove );

    /**
     * @param accountID the id
     * @param lastModified the time of the change
     * @param permissionsToAdd keys of permissions to add
     * @param permissionsToRemove keys of permissions to remove
     * @return the stored account
     */
    UserAccount updatePermissions( GUID accountID, long lastModified, Set<String> permissionsToAdd, Set<String> permissionsToRemove );

    /**
     * @param accountID the id
     * @param lastModified the time of the change
     * @param active whether the account is active
     * @return the stored account
     */
    UserAccount setAccountActive( GUID accountID, long lastModified, boolean active );

    /**
     * @param accountID the id
     * @param lastModified the time of the change
     * @return the stored account
     */
    UserAccount setLastModified( GUID accountID, long lastModified );

    /**
     * @param accountID the id
     * @param lastAccess the time of the login
     * @return the stored account
     */
    UserAccount setLastAccess( GUID accountID, long lastAccess );

    /**
     * @param accountID the id of the account to delete
     */
    void delete( GUID accountID );

    /**
     * Deletes all accounts.
     */
    void deleteAll();

    /**
     * @param accountID the id
     * @return the account or null if there is none
     */
    UserAccount load( GUID accountID );

    /**
     * @param accountIDs the ids
     * @return the existing accounts
     */
    List<UserAccount> load( List<GUID> accountIDs );

    /**
     * @param accountIDs the ids
     * @param limit the largest number of accounts to return
     * @return the existing accounts
     */
    List<UserAccount> load( List<GUID> accountIDs, int limit );

    /**
     * @param key a binary data key, or null for all accounts
     * @return the ids of the accounts (with binary data of this key)
     */
    Iterator<GUID> getUserAccountIdIterator( String key );

    /**
     * @param accountID the id
     * @return true if the account is stored
     */
    boolean hasUserDataFor( GUID accountID );

    /**
     * @param accountID the id
     * @param key the binary data key
     * @return the data or null
     */
    InputStream loadBinaryData( GUID accountID, String key );

    /**
     * @param accountID the id
     * @param key the binary data key
     * @param in the data, closed by this method
     * @param length the number of bytes
     */
    void saveBinaryData( GUID accountID, String key, InputStream in, int length );

    /**
     * @param accountID the id
     * @param key the binary data key
     */
    void deleteBinaryData( GUID accountID, String key );

    /**
     * @param accountId the id
     * @return the size of the files of the account in bytes
     */
    long getAccountFileSize( GUID accountId );
}
