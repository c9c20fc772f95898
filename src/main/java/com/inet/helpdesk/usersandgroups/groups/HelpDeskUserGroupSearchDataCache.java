package com.inet.helpdesk.usersandgroups.groups;

import com.inet.helpdesk.core.data.ActionCreationNotificator;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchDataCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The helpdesk extension of the {@link UserGroupSearchDataCache}.
 * We add the special logic here to register on {@link ActionCreationNotificator} and inform the search index about a new Action.
 */
public class HelpDeskUserGroupSearchDataCache extends UserGroupSearchDataCache {
    /**
     * @param groupInfoCache {@link UserGroupInfo} cache
     * @param userGroupFields The group fields
     */
    public HelpDeskUserGroupSearchDataCache(Map<GUID, UserGroupInfo> groupInfoCache, List<UserGroupField<Object>> userGroupFields) {
        // Registers for the whole lifetime of this cache; the listener is never removed.
        super(groupInfoCache, userGroupFields);
        ActionCreationNotificator acn = ServerPluginManager.getInstance().getSingleInstance(ActionCreationNotificator.class);
        // When an action is created, the admin group's index entry gets the new action ID so
        // searches by allowed action match the admin group without a full reindex.
        acn.registerListener((actionID) -> {
            Map<String, Object> oldData = new HashMap<>();
            Map<String, Object> newData = new HashMap<>();
            newData.put(HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS.getKey(), Collections.singleton(actionID));
            @SuppressWarnings("unchecked")
            SearchDataCacheChangeListener<GUID>[] listeners = (SearchDataCacheChangeListener<GUID>[])getListeners();
            for (SearchDataCacheChangeListener<GUID> listener : listeners) {
                // oldData stays empty and newData holds only the new ID, so listeners treat the
                // change as an added value.
                listener.entryChanged(UsersAndGroups.GROUPID_ADMIN, oldData, newData);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, Object> toMap(UserGroupInfo groupInfo) {
        Map<String, Object> map = super.toMap(groupInfo);

        // The admin group's allowed actions are always every valid action, not the stored field
        // value, matching the notification above.
        if (UsersAndGroups.GROUPID_ADMIN.equals(groupInfo.getID())) {
            // the admin group is allowed all valid actions
            map.put(HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS.getKey(), ActionManager.getInstance().getAllValidIds());
        }
        return map;
    }

}
