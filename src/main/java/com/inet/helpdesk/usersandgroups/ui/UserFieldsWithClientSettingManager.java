package com.inet.helpdesk.usersandgroups.ui;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manager class to save all userfields with a clientSetting configured
 * 
 */
public class UserFieldsWithClientSettingManager
{

    /**
     * Eagerly created singleton; the class holds no state, so shared use is fine.
     */
    private static final UserFieldsWithClientSettingManager manager = new UserFieldsWithClientSettingManager();

    /**
     * get the singleton instance
     * 
     * @return manager instance
     */
    public static UserFieldsWithClientSettingManager getInstance()
    {
        return manager;
    }

    /**
     * Write all userField-values in one group
     * 
     * @param userFields All userFields with a clientSetting assigned
     * @param userAccount UserAccount containing key/value pairs
     */
    public void saveUserFieldValues( ArrayList<UserField<String>> userFields, UserAccount userAccount )
    {
        // Maps field key to the user's value, e.g. {"theme": "dark"}; a field the user has not set
        // is stored with a null value.
        HashMap<String, String> userFieldValues = new HashMap<String, String>();
        for( UserField<String> field : userFields )
        {
            userFieldValues.put( field.getKey(), userAccount.getValue( field ) );
        }

        UserGroupManager userGroupManager = UserGroupManager.getInstance();
        MutableUserGroupData groupData = new MutableUserGroupData();
        // All values go into one JSON string on the all-users group, replacing the whole earlier
        // map, so fields not in userFields lose their defaults.
        groupData.put( UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS,
                       new Json().toJson( userFieldValues ) );
        userGroupManager.updateGroupData( UsersAndGroups.GROUPID_ALLUSERS, groupData );
    }

    /**
     * Return the default value of a configured FieldClientSetting
     * 
     * @param field to read all userFields from all users Group
     * @return Defaultvalue for key
     */
    public String getDefaultValueForUserField( UserField<String> field )
    {
        UserGroupManager userGroupManager = UserGroupManager.getInstance();
        UserGroupInfo group = userGroupManager.getGroup( UsersAndGroups.GROUPID_ALLUSERS );
        // Null when no defaults were ever saved via saveUserFieldValues.
        String jsonData = group.getValue( UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS );
        if( jsonData == null )
        {
            return null;
        }
        // Read back as a String-to-String map, the same shape saveUserFieldValues writes.
        HashMap<String, String> fromJson = (HashMap<String, String>)new Json().fromJson(
                                                                jsonData,
                                                                new JsonParameterizedType( HashMap.class,
                                                                                           new Type[] { String.class, String.class } ) );
        // Null when this field's key was not part of the last saved set, or was saved as null.
        return fromJson.get( field.getKey() );
    }

}
