package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCheckScope;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

/**
 * Functions to check access to parts of the calculation.
 *
 */
@SuppressWarnings("unused")
public class ReportRestrictionFunctions implements UserDefinedFunction {

    /**
     * Values returned by getNamedUserLicenseInfo, so report formulas can compare against 0, 1 and
     * 2.
     */
    private static final int USER_COUNT_LICENSE = 0;
    private static final int NAMED_USER_LICENSE = 1;
    private static final int NAMED_USER_LICENSE_ERROR = 2;

    /**
     * Check if elements on the user management should be visible.
     *
     * @return true if elements on the user management should be visible.
     */
    public boolean hasAccessToUserManager() {
        return SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER);
    }

    /**
     * Check if elements on the options should be visible.
     *
     * @return true if elements on the options should be visible.
     */
    public boolean hasAccessToOptions() {
        return SystemPermissionChecker.checkAccess(HdPermissions.OPTIONS);
    }

    /**
     * Check if elements on the inventory should be visible.
     *
     * @return true if elements on the inventory should be visible.
     */
    public boolean hasAccessToInventory() {
        return SystemPermissionChecker.checkAccess(HdPermissions.INVENTORY_READ);
    }

    /**
     * Check if elements on the reporting should be visible.
     *
     * @return true if elements on the reporting should be visible.
     */
    public boolean hasAccessToReports() {
        return SystemPermissionChecker.checkAccess(HdPermissions.REPORTS);
    }

    /**
     * Check if elements on the inventory should be writable.
     *
     * @return true if elements on the inventory should be writable.
     */
    public boolean hasWriteAccessToInventory() {
        return SystemPermissionChecker.checkAccess(HdPermissions.INVENTORY_READ_WRITE);
    }

    /**
     * Checks if the provided user id is the same as the user id of the logged in
     * user account
     *
     * @param usrID The input user id
     * @return True if it is the same user id
     */
    public boolean isCurrentUser(int usrID) throws AccessDeniedException {
        UserManager um = UserManager.getInstance();
        GUID accountID = um.getCurrentUserAccountID();
        // Without a logged-in account there is nothing to compare against, so the call fails
        // instead of returning false.
        if (accountID == null) {
            HDLogger.error("User Login required for id check!");
            throw new AccessDeniedException();
        }
        return usrID == HDUsersAndGroups.getUserID(accountID);
    }

    /**
     * Check if a user has a specific permission. The permission key is a value from com.inet.permissions.Permissions or
     * com.inet.helpdesk.core.permissions.HdPermissions
     *
     * @param userID        The input user id
     * @param permissionKey application permission KEY
     * @return boolean true if user has permission, else false
     * @throws IllegalArgumentException If no users has this id
     */
    public boolean userHasPermission(int userID, String permissionKey) throws IllegalArgumentException {
        UserAccount ua = HDUsersAndGroups.getUserAccount(userID);
        if (ua == null) {
            throw new IllegalArgumentException("Invalid user ID " + userID);
        }
        PermissionCheckScope checkScope = new PermissionCheckScope(ua);
        // Permission.valueOf is given the raw key from the report formula.
        Permission p = Permission.valueOf(permissionKey);
        return SystemPermissionChecker.hasAnyPermission(checkScope, p);
    }

    /**
     * Gets the InetServer URL
     *
     * @return String url of InetServer, or an empty string on error
     */
    public String getServerURL() {
        String url;

        try {
            HttpServletRequest req = SessionStore.getHttpServletRequest();
            url = req.getRequestURL().toString();
            // Strips the query string so the later "/rpc/" search cannot match inside a parameter
            // value.
            if (url.indexOf('?') > 0) {
                url = url.substring(0, url.indexOf('?'));
            }
            int position = url.indexOf("/rpc/");
            if (position > -1) {
                url = url.substring(0, position + 1);
            }
        } catch (Exception ex) {
            HDLogger.error(ex);
            return "";
        }

        return url;
    }

    /**
     * Checks if the logged in user account is supervisor of the group of the given user
     *
     * @param userId id of the requested user
     * @return boolean supervisor check
     * @throws IllegalArgumentException If no users has this id
     * @throws AccessDeniedException    if no user is logged in
     */
    public boolean isSupervisorOf(int userId) throws IllegalArgumentException, AccessDeniedException {
        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);

        UserManager manager = UserManager.getInstance();
        UserAccount userAccount = HDUsersAndGroups.getUserAccount(userId);

        if (userAccount == null) {
            throw new IllegalArgumentException("Invalid user ID " + userId);
        }

        // The group id of the requested user; the query below matches this group and the current
        // user in the supervisor table.
        Integer userGroupID = (Integer)userAccount.getValue(HDUsersAndGroups.FIELD_GROUP_ID);

        GUID currentUserGUID = manager.getCurrentUserAccountID();
        if (currentUserGUID == null) {
            HDLogger.error("User Login required for supervisor check!");
            throw new AccessDeniedException();
        }
        int currentUserId = HDUsersAndGroups.getUserID(currentUserGUID);

        // Any matching row means the current user supervises the group, so only the existence of a
        // row is checked.
        try (Connection con = connectionFactory.getConnection();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(String.format("SELECT * FROM tblBGSuperUser WHERE BgrID = %d AND UsrID = %d", userGroupID, currentUserId))) {

            return rs.next();
        } catch (SQLException e) {
            HDLogger.error(e);
            return false;
        }
    }

    /**
     * Checks if current user has read access to the given ticket ids.
     *
     * @param tickets the ticket ids
     * @return true if read access or if read/write access
     * @throws AccessDeniedException access denied to system permission
     */
    public boolean hasReadAccessToTickets(final int[] tickets) throws AccessDeniedException {
        // A null array is refused, but an empty array returns true because no ticket failed the
        // check.
        if (tickets == null) {
            return false;
        }
        // Stops at the first ticket without access; later ids are not checked.
        for (final int id : tickets) {
            if (!hasReadAccessToTicket(id)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if current user has read access to a ticket.
     *
     * @param ticketId ticket id
     * @return true if read access or if read/write access
     * @throws AccessDeniedException access denied to system permission
     */
    public boolean hasReadAccessToTicket(int ticketId) throws AccessDeniedException {
        // Users holding a global ticket read or read/write permission skip all per-ticket queries.
        if (SystemPermissionChecker.checkAccess(HdPermissions.TICKET_RESOURCES_READ) ||
                SystemPermissionChecker.checkAccess(HdPermissions.TICKET_RESOURCES_READ_WRITE)) {
            return true;
        }

        GUID usrId = UserManager.getInstance().getCurrentUserAccountID();
        if (usrId == null) {
            HDLogger.error("User Login required for permission check!");
            throw new AccessDeniedException();
        }
        // The checks run from cheapest to broadest: direct access, dispatcher bundles, indirect
        // access, then supervisor of the ticket owner's group. The first hit returns true.
        String sql = "SELECT * FROM qryTicketAccess WHERE AufID = %d AND UsrID = %d";
        sql = String.format(sql, ticketId, HDUsersAndGroups.getUserID(usrId));
        // Kept outside the try so the finally block can close the last result set; every query
        // reuses the same statement.
        ResultSet rs = null;
        ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        try (Connection con = connectionFactory.getConnection();
             Statement stm = con.createStatement()) {
            rs = stm.executeQuery(sql);
            if (rs.next()) {
                return true;
            }
            try {
                rs.close();
            } catch (Throwable ignore) {
            }

            // Dispatchers may also see open bundles, taken here as a status from 0 up to below
            // 100, whose BunID equals the requested id.
            if (SystemPermissionChecker.checkAccess(HdPermissions.DISPATCHER)) {
                sql = "SELECT BunID FROM tblBuendel WHERE BunID = %d AND Status < 100 AND Status >= 0";
                sql = String.format(sql, ticketId);
                rs = stm.executeQuery(sql);
                if (rs.next()) {
                    return true;
                }
            }

            sql = "SELECT * FROM qryTicketIndirectAccess WHERE AufID = %d AND UsrID = %d";
            sql = String.format(sql, ticketId, HDUsersAndGroups.getUserID(usrId));
            rs = stm.executeQuery(sql);
            if (rs.next()) {
                return true;
            }
            // Grants access when the current user supervises the group of the user who owns the
            // ticket.
            sql = "SELECT AufID FROM tblBGSuperUser " +
                    "INNER JOIN tblUser ON tblBGSuperUser.BgrID = tblUser.BgrID " +
                    "INNER JOIN tblAuftraege ON tblUser.UsrID = tblAuftraege.UsrID " +
                    "WHERE AufID = %d AND tblBGSuperUser.UsrID = %d";
            sql = String.format(sql, ticketId, HDUsersAndGroups.getUserID(usrId));
            rs = stm.executeQuery(sql);
            return rs.next();
        } catch (SQLException ex) {
            HDLogger.error(ex);
            return false;
        } finally {
            try {
                rs.close();
            } catch (Throwable ignore) {
            }
        }
    }


    /**
     * Returns a array of booleans for every user permission.
     * The value is true if the permission is reserved for users using the named user licence.
     *
     * @return a array of {@code true} for every permission only available through a named user licence.
     */
    public Boolean[] getNamedUserPermissionsFlags() {
        // The flags, names and keys arrays all follow the order of getSortedPermissions, so report
        // formulas can match them by index.
        final Permission[] permissions = HdPermissions.getSortedPermissions();
        List<Permission> namedPermissions = Arrays.asList(HdPermissions.getNamedUserLicensePermissions());
        Boolean[] values = new Boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            values[i] = namedPermissions.contains(permissions[i]) ? Boolean.TRUE : Boolean.FALSE;
        }
        return values;
    }

    /**
     * Returns all display names for every user permission on the server side.
     *
     * @return a array of display names for every user permission.
     */
    public String[] getUserPermissionsNames() {
        final Permission[] permissions = HdPermissions.getSortedPermissions();
        String[] names = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            names[i] = permissions[i].getDisplayName();
        }
        return names;
    }

    /**
     * Returns all keys for every user permission on the server side.
     *
     * @return a array of keys for every user permission.
     */
    public String[] getUserPermissionsKeys() {
        final Permission[] permissions = HdPermissions.getSortedPermissions();
        String[] keys = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            keys[i] = permissions[i].getKey();
        }
        return keys;
    }

    /**
     * Returns the license for the named users.
     *
     * @return 0 if no named user license, 1 if enough licenses are provided or 2 if not enough licenses are provided
     */
    public int getNamedUserLicenseInfo() {
        LicenceInfo licInf = LicenceInfo.getInstance();
        // A named user licence with more named users than licensed seats is reported as the error
        // value 2.
        if (licInf.isNamedUserLicence()) {
            if (licInf.getNamedUserLicenceCount() < licInf.getNamedUserCount()) {
                return NAMED_USER_LICENSE_ERROR;
            }
            return NAMED_USER_LICENSE;
        }
        return USER_COUNT_LICENSE;
    }

    /**
     * Tests if the given permissions are available by the user with the given userID.
     * If the user does not have the permission or permitted by group membership.
     *
     * @param userId         id of the requested user
     * @param permissionKeys application permission KEY
     * @return Boolean array of true if user has permission, else false
     * @throws IllegalArgumentException If no users has this id
     */
    public Boolean[] getUserHasPermissions(int userId, String[] permissionKeys) throws IllegalArgumentException {
        UserAccount ua = HDUsersAndGroups.getUserAccount(userId);
        if (ua == null) {
            throw new IllegalArgumentException("Invalid user ID " + userId);
        }

        // If a key is unknown the loop ends early; that entry and all later ones stay null, while
        // earlier entries remain filled.
        Boolean[] result = new Boolean[permissionKeys.length];

        try {
            PermissionCheckScope checkScope = new PermissionCheckScope(ua);
            for (int i = 0; i < permissionKeys.length; i++) {
                Permission p = Permission.valueOf(permissionKeys[i]);
                result[i] = SystemPermissionChecker.hasAnyPermission(checkScope, p);
            }
        } catch (IllegalArgumentException ec) {
            HDLogger.error(ec);
        }

        return result;
    }

    /**
     * Returns all users which have a user permission
     *
     * @return all users which have a user permission
     */
    public Integer[] getAllUsersWithPermissions() {
        List<SearchExpression> additionalExpressions = new ArrayList<>();
        // A StartsWith condition on an empty string is used to select entries that have any value
        // in the permissions field.
        additionalExpressions.add(new SearchCondition("permissions", SearchCondition.SearchTermOperator.StartsWith, ""));

        UserGroupManager groupManager = UserGroupManager.getInstance();
        // Integer.MAX_VALUE removes the result limit so every matching group is returned.
        SearchResult<GUID> groupResult = groupManager.search("", additionalExpressions, new ArrayList<>(), Integer.MAX_VALUE, null);
        Stream<Integer> groupIdStream = groupResult.getEntries().stream()
                .map(e -> groupManager.getGroup(e.getId()))
                .flatMap(g -> g.getMemberIDs().stream())
                .map(HDUsersAndGroups::getUserID);

        SearchResult<GUID> result = UserManager.getInstance().search("", additionalExpressions, new ArrayList<>(), Integer.MAX_VALUE, null);
        Stream<Integer> individualStream = result.getEntries().stream()
                .map(e -> HDUsersAndGroups.getUserID(e.getId()));

        // Members of resource groups and admin groups are always included, whatever permissions
        // they hold directly.
        Set<UserGroupInfo> supporters = groupManager.getGroups(HDUsersAndGroups.RESOURCE);
        supporters.addAll(groupManager.getGroups(UsersAndGroups.GROUPTYPE_ADMIN));
        Stream<Integer> supportersUserIdStream = supporters.stream()
                .map(UserGroupInfo::getMemberIDs)
                .flatMap(Collection::stream)
                .map(HDUsersAndGroups::getUserID);

        Stream<Integer> allIds = Stream.concat(Stream.concat(groupIdStream, individualStream), supportersUserIdStream);

        // A user can appear through several routes, so duplicates are removed; order follows the
        // first time each id appears.
        return allIds.distinct().toArray(Integer[]::new);
    }
}
