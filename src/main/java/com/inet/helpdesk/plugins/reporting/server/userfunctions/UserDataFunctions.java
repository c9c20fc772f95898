package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

/**
 * Helpdesk User functions.
 */
public class UserDataFunctions implements UserDefinedFunction {

    /**
     * Get current users location ID
     *
     * @return the location id
     */
    public Integer getCurrentUserLocationID() throws AccessDeniedException {
        // Without a logged-in user there is no account to read, so the call is refused rather than
        // returning null.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount == null) {
            HDLogger.error("User Login required for id check!");
            throw new AccessDeniedException();
        }
        // Null when the account has no location set; the cast only fails if the stored value is
        // not an Integer.
        return (Integer) currentUserAccount.getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
    }

    /**
     * Get current users location name
     *
     * @return The name of the location
     */
    public String getCurrentUserLocationName() throws AccessDeniedException {
        Integer locationID = getCurrentUserLocationID();
        // The location ID doubles as the key into the search tag's map data, so an ID with no map
        // entry yields null here.
        return (String) HDUsersAndGroups.FIELD_LOCATION_ID.getSearchTag().getMapData().get(locationID);
    }


    /**
     * Get current users group id
     *
     * @return the group id
     */
    public Integer getCurrentUserGroupID() throws AccessDeniedException {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount == null) {
            HDLogger.error("User Login required for id check!");
            throw new AccessDeniedException();
        }
        return (Integer) currentUserAccount.getValue(HDUsersAndGroups.FIELD_GROUP_ID);
    }

    /**
     * Get current users group name
     *
     * @return The name of the group
     */
    public String getCurrentUserGroupName() throws AccessDeniedException {
        Integer groupID = getCurrentUserGroupID();
        // Looks the group name up through the search tag's map data keyed by group ID; an unknown
        // ID gives null.
        return (String) HDUsersAndGroups.FIELD_GROUP_ID.getSearchTag().getMapData().get(groupID);
    }

    /**
     * Get current users cost center
     *
     * @return The name of the cost_center
     */
    public String getCurrentUserCostCenter() throws AccessDeniedException {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount == null) {
            HDLogger.error("User Login required for id check!");
            throw new AccessDeniedException();
        }
        // A missing cost center value comes back as null, not an empty string.
        return (String) currentUserAccount.getValue(HDUsersAndGroups.FIELD_COST_CENTRE);
    }

    /**
     * Get current users department
     *
     * @return The name of the department
     */
    public String getCurrentUserDepartment() throws AccessDeniedException {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount == null) {
            HDLogger.error("User Login required for id check!");
            throw new AccessDeniedException();
        }
        return (String) currentUserAccount.getValue(HDUsersAndGroups.FIELD_DEPARTMENT);
    }

    /**
     * Get User Displayname
     *
     * @return displayname of the user
     * @throws IllegalArgumentException if user ID is invalid
     */
    public String getUserDisplayName(int id) throws IllegalArgumentException {
        final UserAccount ua = HDUsersAndGroups.getUserAccount(id);
        if (ua == null) {
            throw new IllegalArgumentException("Invalid user ID " + id);
        }
        return ua.getDisplayName();
    }

    /**
     * Get user displayname with the system login name in brackets (displayName (login) or displayname if there is no
     * differing system login)
     *
     * @return displayname of the user
     * @throws IllegalArgumentException if user ID is invalid
     */
    public String getUserDisplayNameFull(int id) throws IllegalArgumentException {
        final UserAccount ua = HDUsersAndGroups.getUserAccount(id);
        if (ua == null) {
            throw new IllegalArgumentException("Invalid user ID " + id);
        }
        String displayName = ua.getDisplayName();
        List<LoginSettings> logins = ua.getLoginSettings();
        // Only the first login whose source is "system" counts; other sources are skipped.
        for (LoginSettings login : logins) {
            // The login is appended only when it differs from the display name, which avoids
            // output like "smith (smith)".
            if ("system".equals(login.getLoginSource()) && !displayName.equals(login.getLoginID())) {
                return displayName + " (" + login.getLoginID() + ")";
            }
        }
        return displayName;
    }

    /**
     * Get a user displayname in the login version (login (displayName) or displayname if there is no login)
     *
     * @return displayname of the user
     * @throws IllegalArgumentException if user ID is unknown
     */
    public String getUserDisplayNameLoginVersion(int id) throws IllegalArgumentException {
        final UserAccount ua = HDUsersAndGroups.getUserAccount(id);
        if (ua == null) {
            throw new IllegalArgumentException("Invalid user ID " + id);
        }
        String displayName = ua.getDisplayName();
        List<LoginSettings> logins = ua.getLoginSettings();
        for (LoginSettings login : logins) {
            // Unlike the full variant, the login is used even when it equals the display name.
            if ("system".equals(login.getLoginSource())) {
                return login.getLoginID() + " (" + displayName + ")";
            }
        }
        return displayName;
    }

    /**
     * Fetch current Helpdesk User ID
     *
     * @return HD user ID
     * @throws AccessDeniedException if user is not logged in
     */
    public int getCurrentUserID() throws AccessDeniedException {
        // The helpdesk ID is -1 when the current account maps to no helpdesk user, which is
        // treated as not logged in.
        int id = HDUsersAndGroups.getUserID(UserManager.getInstance().getCurrentUserAccountID());
        if (id == -1) {
            HDLogger.error("User Login required for id check!");
            throw new AccessDeniedException();
        }
        return id;
    }

    /**
     * Convert a given html text to plain text
     *
     * @param input Some HTML text.
     * @return The same text but stripped of HTML markup.
     */
    public String htmlToText(final String input) {
        // Conversion is delegated entirely to the editor's HTML converter, so null handling
        // follows that converter.
        return HtmlConverter.html2text(input);
    }
}
