package com.inet.helpdesk.usersandgroups.ui;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.List;

/**
 * Provider of {@link UserField}s with a client setting whose values can be
 * saved as default values for all users.
 */
public interface UserFieldsWithClientSettings
{

    /**
     * Group field which holds the saved default values as a JSON map
     * of the user field key to the user field value.
     */
    UserGroupField<String> USER_FIELDS_WITH_CLIENT_SETTINGS = new UserGroupField<>("userfieldswithclientsettings"){};

    /**
     * get all UserFields with configured FieldClientSetting
     * 
     * @return list of all fields
     */
    public List<UserField<String>> getUserFieldsWithClientSettings();
}
