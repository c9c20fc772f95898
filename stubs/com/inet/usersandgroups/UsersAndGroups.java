// Stand-in for the platform's com.inet.usersandgroups.UsersAndGroups, written from its callers in this tree.
package com.inet.usersandgroups;

import com.inet.classloader.I18nMessages;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.EmailAddressTokenizer;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.FieldDisplayNameProvider;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupKey;

/**
 * The constants of the users and groups platform: its own user fields, group types, predefined groups and the
 * permission of the users and groups manager.
 */
public class UsersAndGroups {

    /**
     * The logger of users and groups.
     */
    public static final Logger       LOGGER                             = LogManager.getLogger( "UsersAndGroups" );

    /**
     * The messages of users and groups.
     */
    public static final I18nMessages MSG                                = new I18nMessages( "com.inet.usersandgroups.i18n.LanguageResources", UsersAndGroups.class );

    /**
     * The first name of a user.
     */
    public static final UserField<String> FIELD_FIRSTNAME               = createTextField( "firstname", TextSearchTokenizer.DEFAULT, 700 );

    /**
     * The last name of a user.
     */
    public static final UserField<String> FIELD_LASTNAME                = createTextField( "lastname", TextSearchTokenizer.DEFAULT, 800 );

    /**
     * The email addresses of a user.
     */
    public static final UserField<String> FIELD_EMAIL                   = createTextField( "email", new EmailAddressTokenizer(), 600 );

    /**
     * The notification settings of a user as JSON.
     */
    public static final UserField<String> FIELD_NOTIFICATIONSETTINGS    = new UserField<String>( "notificationsettings" ) {
    };

    /**
     * The lock note of a user; null if the user is not locked.
     */
    public static final UserField<String> FIELD_USER_LOCKED             = new UserField<String>( "userlocked" ) {
    };

    /**
     * The group type of the administrators group.
     */
    public static final GroupType    GROUPTYPE_ADMIN                    = GroupType.of( "administrators" );

    /**
     * The group type of the group of all users.
     */
    public static final GroupType    GROUPTYPE_ALLUSERS                 = GroupType.of( "allusers" );

    /**
     * The group type of standard groups.
     */
    public static final GroupType    GROUPTYPE_STANDARD                 = GroupType.of( "standard" );

    /**
     * The group type of groups whose members come from an authentication source.
     */
    public static final GroupType    GROUPTYPE_AUTH                     = GroupType.of( "authentication" );

    /**
     * The key of the administrators group.
     */
    public static final UserGroupKey GROUP_ADMINISTRATORS               = UserGroupKey.of( "administrators", GROUPTYPE_ADMIN );

    /**
     * The key of the group of all users.
     */
    public static final UserGroupKey GROUP_ALLUSERS                     = UserGroupKey.of( "allusers", GROUPTYPE_ALLUSERS );

    /**
     * The fixed id of the administrators group.
     */
    public static final GUID         GROUPID_ADMIN                      = GUID.valueOf( "sys04administratorsgroup0" );

    /**
     * The fixed id of the group of all users.
     */
    public static final GUID         GROUPID_ALLUSERS                   = GUID.valueOf( "sys05allusersgroup0000000" );

    /**
     * The permission to use the users and groups manager.
     */
    public static final Permission   PERMISSION_USERS_AND_GROUPS_MANAGER = SystemPermissionManager.add( "usersandgroupsmanager", "administration", null, 6500, false, UsersAndGroups.class );

    /**
     * @param key the key of a field
     * @return its display name
     */
    public static String getFieldDisplayName( String key ) {
        return FieldDisplayNameProvider.getDisplayNameFor( MSG, key );
    }

    private static UserField<String> createTextField( String key, SearchTokenizer tokenizer, int priority ) {
        SearchTag tag = new SearchTag( key, tokenizer, priority, key, true ) {
            @Override
            public String getDisplayName() {
                return getFieldDisplayName( key );
            }
        };
        return new UserField<String>( tag, "" ) {
            @Override
            public void validate( String value ) {
                com.inet.usersandgroups.api.BasicFieldValidation.throwIfLengthExceedsLimit( value, 255 );
            }
        };
    }
}
