// Stand-in for the platform's com.inet.usersandgroups.api.user.UserAccount, written from its callers in this tree.
package com.inet.usersandgroups.api.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

/**
 * An unchangeable snapshot of a user account: id, type, times, field values, logins, own permissions and
 * whether it is active.
 */
public class UserAccount {

    private final GUID                id;

    private final UserAccountType     type;

    private final long                lastModified;

    private final long                lastAccess;

    private final MutableUserData     data;

    private final List<LoginSettings> loginSettings;

    private final Set<Permission>     permissions;

    private final boolean             active;

    private UserAccount( GUID id, UserAccountType type, long lastModified, long lastAccess, MutableUserData data, List<LoginSettings> loginSettings,
                         Set<Permission> permissions, boolean active ) {
        this.id = id;
        this.type = type;
        this.lastModified = lastModified;
        this.lastAccess = lastAccess;
        this.data = data == null ? new MutableUserData() : data.copyWithSpecifiedFieldsOnly( data.getIncludedFields(), false );
        this.loginSettings = loginSettings == null ? Collections.emptyList() : Collections.unmodifiableList( new ArrayList<>( loginSettings ) );
        this.permissions = permissions == null ? Collections.emptySet() : Collections.unmodifiableSet( new LinkedHashSet<>( permissions ) );
        this.active = active;
    }

    /**
     * @param id the id
     * @param type the type
     * @param lastModified the time of the last change in milliseconds
     * @param lastAccess the time of the last login in milliseconds, 0 if never
     * @param data the field values
     * @param loginSettings the logins
     * @param permissions the own permissions
     * @param active whether the account is active
     * @return the account
     */
    public static UserAccount create( GUID id, UserAccountType type, long lastModified, long lastAccess, MutableUserData data,
                                      List<LoginSettings> loginSettings, Set<Permission> permissions, boolean active ) {
        return new UserAccount( id, type, lastModified, lastAccess, data, loginSettings, permissions, active );
    }

    /**
     * Like {@link #create(GUID, UserAccountType, long, long, MutableUserData, List, Set, boolean)} for an active account.
     * @param id the id
     * @param type the type
     * @param lastModified the time of the last change in milliseconds
     * @param lastAccess the time of the last login in milliseconds, 0 if never
     * @param data the field values
     * @param loginSettings the logins
     * @param permissions the own permissions
     * @return the account
     */
    public static UserAccount createForActiveUser( GUID id, UserAccountType type, long lastModified, long lastAccess, MutableUserData data,
                                                   List<LoginSettings> loginSettings, Set<Permission> permissions ) {
        return new UserAccount( id, type, lastModified, lastAccess, data, loginSettings, permissions, true );
    }

    /**
     * @return the id
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the type
     */
    public UserAccountType getAccountType() {
        return type;
    }

    /**
     * @return the time of the last change in milliseconds
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @return the time of the last login in milliseconds, 0 if never
     */
    public long getLastAccess() {
        return lastAccess;
    }

    /**
     * @return whether the account is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * The value of a field; for a field the account has no value for: the field's default (for the privileged
     * account the field's value for it).
     * @param <VALUE> the type of the value
     * @param field the field
     * @return a copy of the value
     */
    public <VALUE> VALUE getValue( UserField<VALUE> field ) {
        if( data.containsField( field ) ) {
            return field.copyValue( data.get( field ) );
        }
        return UserManager.PRIVILEGED_ACCOUNT_ID.equals( id ) ? field.getValueForPrivilegedUser() : field.getDefaultValue();
    }

    /**
     * @return the fields the account has values for, in a new set
     */
    public Set<UserField<Object>> getIncludedFields() {
        return data.getIncludedFields();
    }

    /**
     * @return the logins
     */
    public List<LoginSettings> getLoginSettings() {
        return loginSettings;
    }

    /**
     * @param loginSource a login source
     * @return the logins of this source
     */
    public List<LoginSettings> getLoginSettingsFor( String loginSource ) {
        List<LoginSettings> result = new ArrayList<>();
        for( LoginSettings settings : loginSettings ) {
            if( loginSource.equals( settings.getLoginSource() ) ) {
                result.add( settings );
            }
        }
        return result;
    }

    /**
     * @return the own permissions (without those of groups)
     */
    public Set<Permission> getPermissions() {
        return permissions;
    }

    /**
     * @return first and last name; else the first login name; else the id
     */
    public String getDisplayName() {
        String first = getValue( UsersAndGroups.FIELD_FIRSTNAME );
        String last = getValue( UsersAndGroups.FIELD_LASTNAME );
        String name = ((first == null ? "" : first.trim()) + " " + (last == null ? "" : last.trim())).trim();
        if( !name.isEmpty() ) {
            return name;
        }
        for( LoginSettings settings : loginSettings ) {
            if( settings.getLoginID() != null && !settings.getLoginID().isEmpty() ) {
                return settings.getLoginID();
            }
        }
        return String.valueOf( id );
    }

    @Override
    public String toString() {
        return getDisplayName() + " (" + id + ")";
    }
}
