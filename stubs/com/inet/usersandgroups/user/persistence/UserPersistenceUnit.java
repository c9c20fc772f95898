// Stand-in for the platform's com.inet.usersandgroups.user.persistence.UserPersistenceUnit, written from its callers in this tree.
package com.inet.usersandgroups.user.persistence;

import java.util.ArrayList;
import java.util.List;

import com.inet.usersandgroups.api.user.LoginSettings;

/**
 * Helpers for user persistences.
 */
public class UserPersistenceUnit {

    /**
     * @param current the current logins
     * @param settingsToAdd logins to add; one equal to a current login replaces it
     * @param settingsToRemove logins to remove
     * @return the new list of logins
     */
    public static List<LoginSettings> updateLoginSettings( List<LoginSettings> current, List<LoginSettings> settingsToAdd, List<LoginSettings> settingsToRemove ) {
        List<LoginSettings> result = new ArrayList<>( current == null ? new ArrayList<>() : current );
        if( settingsToRemove != null ) {
            result.removeAll( settingsToRemove );
        }
        if( settingsToAdd != null ) {
            for( LoginSettings settings : settingsToAdd ) {
                result.remove( settings );
                result.add( settings );
            }
        }
        return result;
    }
}
