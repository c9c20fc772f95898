/*
 * Builds the helpdesk group manager: it sets up a search engine with a helpdesk reindex key and
 * the given veto, chooses the normal or recovery-enabled UserManager as the provider of auth group
 * members, and runs init with the group types, fields, associations and predefined groups that
 * plugins registered. Listeners are registered only after init succeeds.
 */
package com.inet.helpdesk.usersandgroups.groups;

import com.inet.error.ErrorCode;
import com.inet.helpdesk.usersandgroups.HelpDeskReindexKeyGenerator;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.veto.SearchIndexVeto;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine;
import com.inet.usersandgroups.api.user.AuthGroupMembersProvider;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

/**
 * Creates an instance of the default user group storage ({@link UserGroupManager}) and initializes it
 */
public class HelpDeskUserGroupManagerFactory implements UserGroupManagerFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public UserGroupManager createManager(boolean useOriginalInRecoveryMode, SearchIndexVeto searchIndexVeto) {
        // Anonymous subclass whose only change is the reindex key, built from the same
        // recovery-mode flag as the engine.
        UserGroupSearchEngine searchEngine = new UserGroupSearchEngine(useOriginalInRecoveryMode) {
            @Override
            protected String createReindexKey() {
                return HelpDeskReindexKeyGenerator.createReindexKey(useOriginalInRecoveryMode);
            }
        };
        searchEngine.setSearchIndexVeto(searchIndexVeto);
        // The chosen UserManager is cast to AuthGroupMembersProvider, so it must implement that
        // interface or a ClassCastException follows.
        UserManager manager = useOriginalInRecoveryMode ? UserManager.getRecoveryEnabledInstance() : UserManager.getInstance();
        HelpDeskUserGroupManager groupManager = new HelpDeskUserGroupManager(searchEngine, (AuthGroupMembersProvider) manager);
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<GroupTypeDef> groupTypes = spm.get(GroupTypeDef.class);
        // Raw List so the plugin result can be passed where List<UserGroupField<Object>> is
        // expected.
        List groupFields = spm.get(UserGroupField.class);
        List<FieldAndGroupTypeAssociation> associations = spm.get(FieldAndGroupTypeAssociation.class);
        List<PredefinedUserGroup> predefinedGroups = spm.get(PredefinedUserGroup.class);
        try {
            groupManager.init(groupTypes, groupFields, associations, predefinedGroups);
        } catch (Exception ex) {
            // An init failure is logged as fatal and handed to ErrorCode.throwAny, not swallowed.
            LogManager.getConfigLogger().fatal(ex);
            ErrorCode.throwAny(ex);
        }
        // Listeners are added after init, so they receive only events that come after it.
        spm.get(UserGroupEventListener.class).forEach(listener -> groupManager.registerListener(listener));
        return groupManager;
    }
}
