/*
 * Reports who is currently connected, split by role. Each method walks the live sessions from
 * ServerUtilities.conti and converts every matching session owner with UserModelConverter. The
 * three methods share the same loop and differ only in the test. Dispatchers hold
 * HdPermissions.DISPATCHER, supporters are dispatchers or resource members, and end users are
 * neither, so a dispatcher appears both as dispatcher and as supporter.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.StatisticsConnector;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;

import srv.ServerUtilities;
import srv.controller.UserSession;

/**
 * Server impelementation to access statistical data.
 */
public class StatisticsConnectorImpl implements StatisticsConnector {

    @Override
    public ArrayList<User> getLoggedInSupporters() throws ServerDataException {
        ArrayList<User> result = new ArrayList<>();
        TypespecificIntMap<UserSession> connectedSessions = ServerUtilities.conti.getCurrentConnectedSessions();
        // One entry is added per connected session, so the list is not de-duplicated by user.
        for (UserSession session : connectedSessions.getValueList()) {
            UserAccount user = session.getOwner();
            // Either the DISPATCHER permission or resource membership makes a supporter; owners
            // failing both are the ones getLoggedInEnduser returns.
            boolean supporter = SystemPermissionChecker.hasAnyPermission(user, new Permission[]{HdPermissions.DISPATCHER}) || HDUsersAndGroups.isResourceMember(user);
            if (supporter) {
                result.add(UserModelConverter.convertUserAccount(user));
            }
        }
        return result;
    }

    @Override
    public ArrayList<User> getLoggedInEnduser() throws ServerDataException {
        ArrayList<User> result = new ArrayList<>();
        TypespecificIntMap<UserSession> connectedSessions = ServerUtilities.conti.getCurrentConnectedSessions();
        for (UserSession session : connectedSessions.getValueList()) {
            UserAccount user = session.getOwner();
            // This is the exact negation of the supporter test, so each session owner falls into
            // exactly one of these two lists.
            boolean enduser = !SystemPermissionChecker.hasAnyPermission(user, new Permission[]{HdPermissions.DISPATCHER}) && !HDUsersAndGroups.isResourceMember(user);
            if (enduser) {
                result.add(UserModelConverter.convertUserAccount(user));
            }
        }
        return result;
    }

    @Override
    public ArrayList<User> getLoggedInDispatcher() throws ServerDataException {
        ArrayList<User> result = new ArrayList<>();
        TypespecificIntMap<UserSession> connectedSessions = ServerUtilities.conti.getCurrentConnectedSessions();
        for (UserSession session : connectedSessions.getValueList()) {
            UserAccount user = session.getOwner();
            // Only the permission is checked here; resource membership alone does not qualify.
            boolean dispatcher = SystemPermissionChecker.hasAnyPermission(user, new Permission[]{HdPermissions.DISPATCHER});
            if (dispatcher) {
                result.add(UserModelConverter.convertUserAccount(user));
            }
        }
        return result;
    }
}
