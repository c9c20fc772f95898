/*
 * Runs user searches for a supporter and narrows the hits by the supporter's permissions and the
 * configured user access filter; it also offers two static helpers for field values and e-mail
 * lists. Both search entry points lead into the private getUserSearchResult. That method
 * normalizes the query, picks the filter mode through getUserAccessFilter and hands the search to
 * a UserSearchController. In mode 2 it then drops users outside the allowed groups from the
 * returned list. The non-mobile path puts suggested tags in front of the hits, while the mobile
 * path rebuilds each hit as a plain user entry. The controller is created once, under this
 * instance's lock, and is shared by all later searches.
 */
package com.inet.helpdesk.data;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;
import com.inet.helpdesk.shared.search.rpc.UserSearchResponse;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpSession;

public class UserDataConnectorImpl implements UserDataConnector {

    /**
     * I18n messages
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.data.i18n.LanguageResources",
                                                            UserDataConnectorImpl.class);

    /**
     * Lists the group IDs for which the given user is stored in tblBGSuperUser; in filter mode 2
     * these groups are allowed in addition to the supporter's own group.
     */
    private static final String SQL_SELECT_GROUPS_WHERE_SUPERVISOR = "SELECT BgrID FROM tblBGSuperUser WHERE UsrID = ?";

    private final ConnectionFactory connectionFactory;

    /**
     * Read on each search; only the values 1 (limit to the supporter's location through
     * UserAccessFilter) and 2 (limit to allowed groups) change results, and any other value leaves
     * them unfiltered.
     */
    private static final ConfigValue<Integer> USER_ACCESS_FILTER = new ConfigValue<>(HDConfigKeys.USER_ACCESS_FILTER);

    /**
     * Set on first use by getUserSearchController and read only through that synchronized method.
     */
    private UserSearchController userSearchController;

    /**
     * Constructor
     *
     * @param connectionFactory for getting connections to the databases
     */
    public UserDataConnectorImpl(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Create a new User search controller.
     * 
     * @return new search controller
     */
    protected UserSearchController createUserSearchController()
    {
        // Called at most once per instance, from getUserSearchController; subclasses may override
        // it to return a different controller.
        return new UserSearchController();
    }
    
    /**
     * Lazy init of the UserSearchController
     * @return the current UserSearchController
     */
    private synchronized UserSearchController getUserSearchController() {
        // This method and initUserSearchController both synchronize on this instance, so
        // concurrent first calls still create a single controller.
        if (this.userSearchController == null) {
            this.userSearchController = createUserSearchController();
        }
        return this.userSearchController;
    }
    
    /**
     * Create the UserSearchController if it does not exist yet.
     */
    public synchronized void initUserSearchController() {
        // Creates the controller ahead of the first search; later calls return at once because the
        // field is already set.
        getUserSearchController();
    }

    @Override
    public UserSearchResponse getUserSearchResultForMobileClient(String request, String sortLanguage) throws ServerDataException {
        UserAccount supporterUserAccount = UserManager.getInstance().getCurrentUserAccount();
        HttpSession session = SessionStore.getHttpSession();
        // Uses the current user, passes 0 as maxResults, no boosting conditions and no e-mail
        // restriction, and takes the search ID from the HTTP session's ID, or null when there is
        // no session.
        return getUserSearchResult(supporterUserAccount, request, 0, true, new ArrayList<>(), false, session == null ? null : new SearchID( session.getId() ));
    }
    
    private int getUserAccessFilter(@Nonnull UserAccount supporterAccount) {
        // Dispatchers and users-and-groups managers always get 0 (no filter); of the remaining
        // supporters only resource members get the configured value, and all others also get 0.
        // Example: a resource member without either permission and a configured value of 2 gets 2.
        if( !SystemPermissionChecker.hasAnyPermission(supporterAccount, new Permission[] { HdPermissions.DISPATCHER,
                UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER })) {
            if (HDUsersAndGroups.isResourceMember(supporterAccount))
                return USER_ACCESS_FILTER.get();
        }
        return 0;
    }

    @Override
    public UserSearchResponse getUserSearchResult(UserAccount supporterUserAccount, String request, int maxResults,
            String sortLanguage, List<UserListFilterCondition> boostingConditions, boolean requestEmailAddresses, SearchID searchID)
            throws ServerDataException {
        return getUserSearchResult(supporterUserAccount, request, maxResults, false, boostingConditions, requestEmailAddresses, searchID);
    }

    @SuppressWarnings("deprecation")
    private UserSearchResponse getUserSearchResult(UserAccount supporterAccount, String request, int maxResults,
            boolean mobile, List<UserListFilterCondition> boostingConditions, boolean requestEmailAddresses, SearchID searchID)
            throws ServerDataException {
        // A null query is treated as empty so that the prefixing and the isEmpty check below work.
        if (request == null) {
            request = "";
        }

        if (requestEmailAddresses) {
            // For example "smith" becomes "hasemail:1 smith"; as a result, the query is never
            // empty when e-mail addresses are requested.
            request = "hasemail:1 " + request;
        }

        int userAccessFilter = getUserAccessFilter(supporterAccount);
        // uaf stays null unless the mode is 1, in which case the controller limits hits to the
        // supporter's location.
        UserAccessFilter uaf = UserAccessFilter.createIfRequired(userAccessFilter, supporterAccount);

        UserSearchResponse searchResponse = getUserSearchController().runSearch(request, boostingConditions, requestEmailAddresses, maxResults, uaf, searchID);
        ArrayList<UserListEntry2> searchResult = searchResponse.getResult();

        // Mode 2 filtering removes entries from the returned list in place, so the result can hold
        // fewer entries than the controller returned.
        removeUsersNotInAllowedGroupsIfRequired(userAccessFilter, supporterAccount, searchResult);

        if (!mobile) {
            if (!request.isEmpty()) {
                // Suggested tags are inserted at index 0, ahead of all user hits.
                searchResult.addAll(0, getUserSearchController().generateSuggestedTags(request));
            }
            return new UserSearchResponse(searchResult, searchResponse.isPartialResult());
        } else {
            // Keeps only hits whose ID name parses as an int user ID, that resolve to a helpdesk
            // account, and whose account looked up by GUID exists and is active; every other hit
            // is skipped silently.
            ArrayList<UserListEntry2> result = new ArrayList<>();
            UserManager userManager = UserManager.getInstance();
            for (UserListEntry2 entry : searchResult) {
                int userID;
                try {
                    userID = Integer.parseInt(entry.getIdName());
                } catch (NumberFormatException ex) {
                    continue;
                }
                UserAccount hdAccount = HDUsersAndGroups.getUserAccount(userID);
                if (hdAccount == null) {
                    continue;
                }
                GUID accountID = hdAccount.getID();
                UserAccount hduser = userManager.getUserAccount(accountID);
                if (hduser != null && hduser.isActive()) {
                    String userName = hduser.getDisplayName();
                    String displayText = hduser.getDisplayName();
                    // The detail line shows the e-mail address and falls back to the display name
                    // when the account has none.
                    String detailDisplayText = (String)hduser.getValue(UsersAndGroups.FIELD_EMAIL);
                    if (detailDisplayText == null) {
                        detailDisplayText = userName;
                    }

                    UserListEntry2 e = new UserListEntry2(entry.getIdName(), "", displayText, detailDisplayText,
                            UserListEntry.UserListEntryType.User);
                    result.add(e);
                }
            }
            return new UserSearchResponse(result, searchResponse.isPartialResult());
        }
    }

    private void removeUsersNotInAllowedGroupsIfRequired(int userAccessFilter, UserAccount currentUserAccount,
            ArrayList<UserListEntry2> search) throws ServerDataException {
        // Only mode 2 filters here; every other mode returns the list unchanged.
        if (userAccessFilter != 2) {
            return;
        }

        List<Integer> allowedGroups = new ArrayList<>();

        // add the groups this user is allowed to search
        Integer groupId = (Integer)currentUserAccount.getValue(HDUsersAndGroups.FIELD_GROUP_ID);
        if (groupId == null) {
            // A supporter without a group is treated as belonging to the field's default group.
            groupId = (Integer)HDUsersAndGroups.FIELD_GROUP_ID.getDefaultValue();
        }
        int usrID = HDUsersAndGroups.getUserID(currentUserAccount);

        // The supporter's own group is always allowed; the groups they supervise are appended from
        // the database below.
        allowedGroups.add(groupId);

        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = connectionFactory.getConnection();
            pst = con.prepareStatement(SQL_SELECT_GROUPS_WHERE_SUPERVISOR);
            pst.setInt(1, usrID);
            rs = pst.executeQuery();
            while (rs.next()) {
                int bgrID = rs.getInt(1);
                allowedGroups.add(bgrID);
            }
        } catch (Exception ex) {
            // Any failure, including a connection error, aborts the whole search as a
            // ServerDataException, while the finally block still closes the connection, statement
            // and result set.
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }

        // Removes only active users whose group is not allowed; unknown or inactive accounts and
        // non-numeric IDs stay in the list. Example: with allowed groups [3, 7], an active user in
        // group 5 is removed.
        Iterator<UserListEntry2> it = search.iterator();
        while (it.hasNext()) {
            UserListEntry2 entry = it.next();
            try {
                Integer userID = Integer.valueOf(entry.getIdName());

                UserAccount userAccount = HDUsersAndGroups.getUserAccount(userID);
                if (userAccount != null && userAccount.isActive()) {
                    Integer groupID = (Integer)userAccount.getValue(HDUsersAndGroups.FIELD_GROUP_ID);
                    if (!allowedGroups.contains(groupID)) {
                        it.remove();
                    }
                }
            } catch (NumberFormatException exc) {
                // An entry with a non-numeric ID is only logged at debug level and is kept.
                HDLogger.debug("unknown user id during search: " + exc.getMessage());
            }
        }
    }

    /**
     * Returns an {@link UserField Field's} value as string. If the value is an array the items are joined to single string using
     * "; " as delimiter.
     * 
     * @param data the data
     * @return a String representation of the field value
     */
    public static String getFieldValueAsString(Object data) {
        if (data instanceof String) {
            return (String)data;
        } else if (data instanceof String[]) {
            return String.join("; ", (String[])data);
        } else {
            // Any other type, including null, yields null.
            return null;
        }
    }

    /**
     * Check emailaddresses
     * 
     * @param emailaddresses to check
     * @throws AddressException if one address is not valid
     */
    public static void checkEmailReceivers(String emailaddresses) throws AddressException {
        // Each part separated by ';' is trimmed and empty parts are skipped. A non-empty part must
        // pass strict InternetAddress parsing, must have an '@' after its first character, and
        // must have a '.' somewhere after that '@'. The first failing part is rethrown as an
        // AddressException whose message is just that part.
        String[] mails = emailaddresses.split(";");
        if (mails != null && mails.length > 0) {
            for (String mail : mails) {
                mail = mail.trim();
                if (mail.length() > 0) {
                    try {
                        new InternetAddress(mail, true);
                        int index = mail.indexOf('@');
                        if (index > 0) {
                            index = mail.indexOf('.', index);
                            if (index == -1) {
                                throw new AddressException(mail);
                            }
                        } else {
                            throw new AddressException(mail);
                        }
                    } catch (AddressException ae) {
                        throw new AddressException(mail);
                    }
                }
            }
        }
    }
}
