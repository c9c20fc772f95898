/*
 * Serves user-group data to remote callers by translating between the UserGroupVO objects held by
 * UserGroupVOManager and UserGroupDataSet transfer objects. Reads come straight from the manager,
 * and updateUserGroupData writes through it. updateCache reports a change of user-group data to
 * the shared controller.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
import com.inet.helpdesk.shared.model.UserGroupDataSet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.stream.Collectors;

import srv.ServerUtilities;
import srv.controller.MetaController;

/**
 * Implementation of {@link UserGroupDataAccess}
 */
public class UserGroupDataAccessImpl extends ProxyPacketHandler implements UserGroupDataAccess {

    @Override
    public UserGroupDataSet getUserGroupData(int key) throws IOException {
        UserGroupVO group = UserGroupVOManager.getInstance().get(key);
        // An unknown key yields null instead of an exception.
        if (group == null) {
            return null;
        }

        UserGroupDataSet data = new UserGroupDataSet();
        data.setBgrId(group.getId());
        data.setDeleted(group.isDeleted());
        data.setName(group.getDisplayValue());
        data.setResId(group.getDefaultAuthorisationResource());
        data.setSlaPriority(group.getSLAID());

        return data;
    }

    @Override
    public Map<Integer, String> getAllDisplayNames(boolean onlyActiveEntries) throws IOException {
        // Maps each group ID to its display value; Collectors.toMap throws IllegalStateException
        // if two groups share an ID.
        return UserGroupVOManager.getInstance().getAll(onlyActiveEntries).stream().collect(Collectors.toMap((g) -> g.getId(), FieldVO::getDisplayValue));
    }

    @Override
    public Class<?> getRemoteInterface() {
        return UserGroupDataAccess.class;
    }

    @Override
    public UserGroupDataSet updateUserGroupData(UserGroupDataSet data) throws IOException {
        UserGroupVO group = new UserGroupVO(data.getBgrId(), data.getName(), data.getSlaPriority(), data.getResId(), data.isDeleted());
        try {
            // A negative ID marks a new group: add returns the generated ID, which is written back
            // into the returned data. Any other ID updates the existing group, and an SQLException
            // is rethrown as IOException.
            if (group.getId() >= 0) {
                UserGroupVOManager.getInstance().update(group);
            } else {
                data.setBgrId(UserGroupVOManager.getInstance().add(group));
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        return data;
    }

    @Override
    public void updateCache() throws IOException {
        try {
            ServerUtilities.conti.setChanged(MetaController.CHANGED_BENUTZERGRUPPE, false);
        } catch (Exception ex) {
            // Failures are only logged, so callers never see an exception from this method.
            HDLogger.error(ex);
        }
    }

}
