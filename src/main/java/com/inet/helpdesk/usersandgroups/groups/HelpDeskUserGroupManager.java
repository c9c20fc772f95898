/*
 * Extends the platform group manager with helpdesk rules by forwarding almost every call to a
 * BaseUserGroupManager built in init, which persists through a HelpDeskUserGroupPersistence and
 * searches through a HelpDeskUserGroupSearchDataCache. Resource groups get extra checks: they need
 * valid weekly working hours, may not set their resource ID directly, inherit the parent group's
 * resource when no parent resource is given, and cannot be deleted. Reads wrap the supporters and
 * enduser groups in HelpDeskWrappedUserGroupInfo, and calls that change groups, members or
 * permissions end by resetting the HdLicenseObserver count. init must run before any other call,
 * and connectionCreated may arrive before or after it.
 */
package com.inet.helpdesk.usersandgroups.groups;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.helpdesk.usersandgroups.groups.model.HelpDeskWrappedUserGroupInfo;
import com.inet.helpdesk.usersandgroups.groups.persistence.HelpDeskUserGroupPersistence;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.BaseUserGroupManager;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchDataCache;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine;
import com.inet.usersandgroups.api.user.AuthGroupMembersProvider;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import srv.HdLicenseObserver;

/**
 * The helpdesk extension of the {@link UserGroupManager}.
 * See {@link HelpDeskUserGroupSearchDataCache} for special search logic
 */
public class HelpDeskUserGroupManager extends UserGroupManager implements ConnectionCreationListener, IHelpDeskUserGroupManager {

    /**
     * Passed on to the BaseUserGroupManager in init; the constructor rejects null.
     */
    private final UserGroupSearchEngine searchEngine;

    /**
     * Passed on to the BaseUserGroupManager in init; the constructor rejects null.
     */
    private final AuthGroupMembersProvider authGroupMembersProvider;

    /**
     * Target of nearly every delegated call; null until init, so calls made before init fail with
     * a NullPointerException.
     */
    private BaseUserGroupManager manager;

    /**
     * Created in init; also used directly for the resource lookup in createGroup and the ticket
     * move in deactivateResourceAndMoveTickets.
     */
    private HelpDeskUserGroupPersistence persistence;

    /**
     * Records a connectionCreated call that came before init, so init can hand the
     * ConnectionFactory to persistence once it exists.
     */
    private boolean connectionEstablished = false;

    /**
     * @param searchEngine {@link UserGroupSearchEngine}
     * @param authGroupMembersProvider {@link AuthGroupMembersProvider}
     */
    public HelpDeskUserGroupManager(UserGroupSearchEngine searchEngine, AuthGroupMembersProvider authGroupMembersProvider) {
        if (searchEngine == null) {
            throw new IllegalArgumentException("search engine must not be null");
        }
        if (authGroupMembersProvider == null) {
            throw new IllegalArgumentException("provider of auth group members must not be null");
        }
        this.searchEngine = searchEngine;
        this.authGroupMembersProvider = authGroupMembersProvider;
    }

    /**
     * @param groupTypes {@link GroupTypeDef}
     * @param groupFields list of {@link UserGroupField}
     * @param associations list of {@link FieldAndGroupTypeAssociation}
     * @param predefinedGroups list of {@link PredefinedUserGroup}
     * @throws IOException
     */
    public void init(List<GroupTypeDef> groupTypes, List<UserGroupField<Object>> groupFields, List<FieldAndGroupTypeAssociation> associations,
            List<PredefinedUserGroup> predefinedGroups) throws IOException {
        // init may run only once; a second call would replace the manager and its caches.
        if (manager != null) {
            throw new IllegalStateException("manager is already initialized");
        }
        persistence = new HelpDeskUserGroupPersistence();
        // Covers the order where the connection was created first; connectionCreated covers the
        // reverse order.
        if (connectionEstablished) {
            this.persistence
                    .connectionCreated(ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class));
        }
        // Anonymous subclass whose only change is the search data cache, swapped for the helpdesk
        // one that adds admin action handling.
        this.manager = new BaseUserGroupManager(persistence, searchEngine, authGroupMembersProvider) {

            @Override
            protected UserGroupSearchDataCache createSearchDataCache(Map<GUID, UserGroupInfo> groupInfoCache, List<UserGroupField<Object>> userGroupFields) {
                return new HelpDeskUserGroupSearchDataCache(groupInfoCache, userGroupFields);
            }

        };
        this.manager.init(groupTypes, groupFields, associations, predefinedGroups);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectionCreated() {
        this.connectionEstablished = true;
        // Before init there is no persistence yet; the flag set above lets init pass on the
        // factory later.
        if (persistence != null) {
            persistence.connectionCreated(ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GUID createGroup(String groupName, GroupType groupType, MutableUserGroupData groupData) {
        // A null parent sends the call through the full overload, so resource checks still apply.
        return createGroup(null, groupName, groupType, groupData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GUID createGroup(@Nullable GUID parentID, String groupName, GroupType groupType, MutableUserGroupData groupData) {
        // Only RESOURCE groups with data are checked; other types, or a null groupData, go
        // straight to the base manager.
        boolean isResource = HDUsersAndGroups.RESOURCE.equals(groupType);
        if (isResource && groupData != null) {
            ResourceFieldWorkingHours.WorkingHours workingHours = groupData.get(HDUsersAndGroups.RES_FIELD_WORKING_HOURS);
            // A missing working hours value is treated like an invalid one, so a resource cannot
            // be created without it.
            throwIfWeeklyWorkingHoursAreNullOrLessThanOneHour(workingHours);

            // The resource ID may only be set by createGroupForExistingResource, which calls the
            // base manager directly and so bypasses this check.
            if (groupData.containsField(HDUsersAndGroups.RES_FIELD_ID)) {
                String format = "Resource group with name \"%s\" and type \"%s\" could not be created because field \"%s\" is already defined";
                String msg = String.format(format, groupName, groupType.getName(), HDUsersAndGroups.RES_FIELD_ID.getKey());
                throw new IllegalArgumentException(msg);
            }

            Integer parentResID = groupData.get(HDUsersAndGroups.RES_FIELD_PARENT_ID);
            // A parent resource counts only when set and different from the field default; for
            // example, if the default were 0, a value of 0 would mean no sub-resource.
            boolean isSubRes = parentResID != null && !parentResID.equals(HDUsersAndGroups.RES_FIELD_PARENT_ID.getDefaultValue());

            // the parent ID of the resource allows creating a sub-resource; if it is not given,
            // the resource of the "regular" parent group is used as a fallback
            if (parentID != null && !isSubRes) {
                parentResID = this.persistence.findResourceByGroupIdOrThrow(parentID);
                // The value goes into the copy rather than into the caller's groupData.
                groupData = groupData.copy();
                groupData.put(HDUsersAndGroups.RES_FIELD_PARENT_ID, parentResID);
            }
        }
        GUID groupID = this.manager.createGroup(parentID, groupName, groupType, groupData);
        // Runs only after the base manager has created the group; a failed creation leaves the
        // count untouched.
        HdLicenseObserver.resetLicenseCount();
        return groupID;
    }

    /**
     * Throws if the user did not set the value, or if they set the working hours to be under one hour per week, or to a negative number.
     * @param workingHours The working hours to validate.
     */
    private void throwIfWeeklyWorkingHoursAreNullOrLessThanOneHour(
            ResourceFieldWorkingHours.WorkingHours workingHours) {
        // Uses the empty-value message, so the caller sees a missing value apart from one that is
        // too small.
        if (workingHours == null) {
            throw new FieldValidationException(HDFieldDisplayNameProvider.MSG.getMsg(
                    "usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.emptyHint"));
        }
        if (workingHours.areLessThanOneHourPerWeek()) {
            throw new FieldValidationException(HDFieldDisplayNameProvider.MSG.getMsg(
                    "usersandgroupsmanager.fieldPanelDefinition.group.resource.workinghours.error.lessthanonehour"));
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public GUID createGroupForExistingResource(int resID, boolean deactivated, @Nullable GUID parentGroupID) {
        // All groups made this way share this fixed name; the resource is told apart by
        // RES_FIELD_ID.
        String groupName = "resource";
        MutableUserGroupData groupData = new MutableUserGroupData();
        groupData.put(HDUsersAndGroups.RES_FIELD_ID, resID);
        // Goes to the base manager directly, so the working hours check and the RES_FIELD_ID
        // rejection in createGroup are skipped.
        GUID groupID = this.manager.createGroup(parentGroupID, groupName, HDUsersAndGroups.RESOURCE, groupData);
        if (deactivated) {
            // Deactivated right after creation with removeMembershipData false, so membership data
            // is kept.
            this.manager.deactivateGroup(groupID, false);
        }
        HdLicenseObserver.resetLicenseCount();
        return groupID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setParentGroup(GUID groupID, GUID parentID) {
        // Delegated without a license count reset, as are renameGroup and updateGroupData.
        this.manager.setParentGroup(groupID, parentID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteGroup(GUID groupID) {
        UserGroupInfo ugInfo = getGroup(groupID);

        // A group ID that is not found is not rejected here; it is passed on to the base manager
        // unchanged.
        if (ugInfo != null && HDUsersAndGroups.RESOURCE.equals(ugInfo.getType())) {
            throw new IllegalArgumentException("Groups representing resources can not be deleted. GroupID = \"" + groupID.toString() + "\".");
        }

        this.manager.deleteGroup(groupID);
        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deactivateGroup(GUID groupID, boolean removeMembershipData) {
        this.manager.deactivateGroup(groupID, removeMembershipData);
        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renameGroup(GUID groupID, String newGroupName) {
        this.manager.renameGroup(groupID, newGroupName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUserToGroup(GUID userAccountID, GUID groupID, MembershipType... membershipTypes) {
        this.manager.addUserToGroup(userAccountID, groupID, membershipTypes);
        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeUserFromGroup(GUID userAccountID, GUID groupID, MembershipType... membershipTypes) {
        this.manager.removeUserFromGroup(userAccountID, groupID, membershipTypes);
        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateGroupData(GUID groupID, MutableUserGroupData groupData) {
        // Working hours are checked only when the update contains that field; an update that sets
        // it to null fails with the empty-value message.
        if (groupData != null && groupData.containsField(HDUsersAndGroups.RES_FIELD_WORKING_HOURS)) {
            ResourceFieldWorkingHours.WorkingHours workingHours = groupData.get(HDUsersAndGroups.RES_FIELD_WORKING_HOURS);
            throwIfWeeklyWorkingHoursAreNullOrLessThanOneHour(workingHours);
        }
        this.manager.updateGroupData(groupID, groupData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateGroupMembers(GUID groupID, Map<GUID, Set<MembershipType>> membersToAdd, Map<GUID, Set<MembershipType>> membersToRemove) {
        this.manager.updateGroupMembers(groupID, membersToAdd, membersToRemove);
        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUserGroupMembership(GUID userAccountID, Map<GUID, Set<MembershipType>> groupsToAddUserTo,
            Map<GUID, Set<MembershipType>> groupsToRemoveUserFrom) {
        this.manager.updateUserGroupMembership(userAccountID, groupsToAddUserTo, groupsToRemoveUserFrom);
        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateGroupPermissions(GUID groupID, Set<Permission> permissionsToAdd, Set<Permission> permissionsToRemove) {
        this.manager.updateGroupPermissions(groupID, permissionsToAdd, permissionsToRemove);
        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeUserFromAllGroups(GUID userAccountID) {
        this.manager.removeUserFromAllGroups(userAccountID);
        HdLicenseObserver.resetLicenseCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getAllGroupDisplayNames() {
        return this.manager.getAllGroupDisplayNames();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<UserGroupInfo> getAllGroups() {
        return wrapAllIfRequired(this.manager.getAllGroups());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<UserGroupInfo> getAllGroupsIncludingDeactivated() {
        return wrapAllIfRequired(this.manager.getAllGroupsIncludingDeactivated());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<UserGroupInfo> getGroups(GroupType groupType) {
        return wrapAllIfRequired(this.manager.getGroups(groupType));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<UserGroupInfo> getGroupsIncludingDeactivated(GroupType groupType) {
        return wrapAllIfRequired(this.manager.getGroupsIncludingDeactivated(groupType));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<UserGroupInfo> getGroupsForUser(GUID userAccountID, boolean includeDeactivated, boolean includeInheritedMembership) {
        Set<UserGroupInfo> groups = this.manager.getGroupsForUser(userAccountID, includeDeactivated, includeInheritedMembership);
        // Every user gets exactly one of the two built-in groups added: supporters if
        // HDUsersAndGroups.isSupporter says so, otherwise enduser. getGroup is used so the added
        // group is the wrapped form.
        if (HDUsersAndGroups.isSupporter(userAccountID, groups)) {
            // The set returned by the base manager is changed in place.
            groups.add(getGroup(HDUsersAndGroups.GROUPID_SUPPORTERS));
        } else if (this.manager.getGroup(HDUsersAndGroups.GROUPID_ENDUSER) == null) {
            // Group 'enduser' was deleted
            HDLogger.warn("Group 'enduser' does not exist");
        } else {
            groups.add(getGroup(HDUsersAndGroups.GROUPID_ENDUSER));
        }
        return groups;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserGroupInfo getGroup(GUID groupID) {
        return wrapUserGroupIfRequired(this.manager.getGroup(groupID));
    }

    /**
     * Swaps the supporters and enduser entries for their wrapped forms; every other entry is
     * returned as is.
     */
    private Set<UserGroupInfo> wrapAllIfRequired(Set<UserGroupInfo> groups) {
        Optional<UserGroupInfo> supporter = groups.stream().filter(ugroup -> ugroup.getID().equals(HDUsersAndGroups.GROUPID_SUPPORTERS)).findAny();
        if (supporter.isPresent()) {
            // Removes the raw entry before adding the wrapped one, so the set holds only the
            // wrapped form of each built-in group.
            groups.remove(supporter.get());
            groups.add(wrapUserGroupIfRequired(supporter.get()));
        }
        Optional<UserGroupInfo> enduser = groups.stream().filter(ugroup -> ugroup.getID().equals(HDUsersAndGroups.GROUPID_ENDUSER)).findAny();
        if (enduser.isPresent()) {
            groups.remove(enduser.get());
            groups.add(wrapUserGroupIfRequired(enduser.get()));
        }
        return groups;
    }

    private UserGroupInfo wrapUserGroupIfRequired(UserGroupInfo group) {
        // Passes a lookup miss through as null instead of failing on getID.
        if (group == null) {
            return null;
        }
        if (group.getID().equals(HDUsersAndGroups.GROUPID_SUPPORTERS)) {
            return HelpDeskWrappedUserGroupInfo.createForSupporterGroup(group);
        } else if (group.getID().equals(HDUsersAndGroups.GROUPID_ENDUSER)) {
            return HelpDeskWrappedUserGroupInfo.createForEnduserGroup(group);
        } else {
            return group;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserGroupInfo getGroup(String groupName, GroupType groupType) {
        return wrapUserGroupIfRequired(this.manager.getGroup(groupName, groupType));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerListener(UserGroupEventListener listener) {
        this.manager.registerListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterListener(UserGroupEventListener listener) {
        this.manager.unregisterListener(listener);
    }

    /**
     * Returns all available group fields
     *
     * @return {@link UserGroupField}s
     */
    public List<UserGroupField<?>> getAllFields() {
        return this.manager.getAllFields();
    }


    /**
     * Returns a group field matching a given field name.
     *
     * @param fieldKey name of the field
     * @return a group field
     */
    public UserGroupField<Object> getField(String fieldKey) {
        return this.manager.getField(fieldKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexSearchEngine<GUID> getSearchEngine() {
        return manager.getSearchEngine();
    }

    @Override
    public SearchResult<GUID> search(String phrase, List<SearchExpression> additionalExpressions, List<SearchExpression> boostingExpressions,
            int maxResults, SearchID searchID) {
        return manager.search(phrase, additionalExpressions, boostingExpressions, maxResults, searchID);
    }

    @Override
    public UserGroupInfo getUserGroupInfoForResourceId(int resourceId) {
        // Linear scan over every resource group, including deactivated ones; the first group whose
        // RES_FIELD_ID matches wins, and null means no match.
        Set<UserGroupInfo> resourceGroups = getGroupsIncludingDeactivated(HDUsersAndGroups.RESOURCE);
        for (UserGroupInfo userGroupInfo : resourceGroups) {
            Integer groupResourceId = userGroupInfo.getValue(HDUsersAndGroups.RES_FIELD_ID);
            // Comparing Integer with int unboxes the value, so IDs are compared by number and not
            // by object identity.
            if (groupResourceId != null && groupResourceId == resourceId) {
                return userGroupInfo;
            }
        }
        return null;
    }

    @Override
    public void deactivateResourceAndMoveTickets( GUID resGroupToDeactivateID, GUID ticketTargetResGroupID ) {

        // Rejects IDs that are missing or not of type RESOURCE with IllegalArgumentException;
        // these checks run outside the try below, so they are not wrapped.
        Function<GUID, UserGroupInfo> getResGroupOrThrow = ( groupID ) -> {
            UserGroupInfo group = getGroup( groupID );
            if( group == null ) {
                throw new IllegalArgumentException( UsersAndGroups.MSG.getMsg( "error.groupDoesNotExist", groupID ) );
            }
            if( !HDUsersAndGroups.RESOURCE.equals( group.getType() ) ) {
                throw new IllegalArgumentException( String.format( "Group with ID \"%s\" is not of a type resource.", groupID ) );
            }
            return group;
        };

        // The current user is passed to persistence as the one responsible for the ticket move, so
        // the call needs a logged-in session.
        UserAccount responsibleUser = UserManager.getInstance().getCurrentUserAccount();
        if( responsibleUser == null ) {
            throw new IllegalStateException( "required logged-in user" );
        }

        // Both groups are resolved before any ticket moves, so a bad second ID leaves everything
        // unchanged.
        int ticketSourceResource = getResGroupOrThrow.apply( resGroupToDeactivateID ).getValue( HDUsersAndGroups.RES_FIELD_ID );
        int ticketTargetResource = getResGroupOrThrow.apply( ticketTargetResGroupID ).getValue( HDUsersAndGroups.RES_FIELD_ID );

        try {
            // Tickets move first and the group is deactivated only after the move succeeds;
            // removeMembershipData true also drops the group's membership data.
            this.persistence.moveTicketsFromResourceAndItsSubResources(
                    ticketSourceResource,
                    ticketTargetResource,
                    responsibleUser );
            deactivateGroup( resGroupToDeactivateID, true );
        } catch( Exception ex ) {
            HDLogger.error( ex );
            // Logs any failure, then rethrows a PersistenceException as is and wraps any other
            // exception in one, so callers see a single type.
            if( ex instanceof PersistenceException ) throw (PersistenceException)ex;
            else throw new PersistenceException( ex );
        }
    }
}
