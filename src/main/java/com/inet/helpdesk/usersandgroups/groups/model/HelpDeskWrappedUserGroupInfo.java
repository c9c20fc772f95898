/*
 * Builds views of the supporters and end-user groups whose member lists are computed from user and
 * group searches instead of taken from the stored group. Each factory method checks the group ID,
 * gathers member GUIDs through the private finder methods, and hands the original info plus a new
 * membership to the private constructor. The wrapper then answers descriptive queries (name, type,
 * permissions, field values) from the original info and membership queries from the computed
 * membership. Members are computed once, when the factory method runs, so later permission or
 * group changes appear only in a newly created wrapper.
 */
package com.inet.helpdesk.usersandgroups.groups.model;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupMembership;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * This class wraps a {@link UserGroupInfo} so that parts of the original data
 * will be overwritten by HelpDesk specific behavior.<br>
 * For example in HelpDesk the supporter Group will get every user with admin or supporter permission as member.
 */
public class HelpDeskWrappedUserGroupInfo extends UserGroupInfo {

    /**
     * Wrapped group; every getter except the membership ones delegates to it.
     */
    private UserGroupInfo originalInfo;

    /**
     * Membership computed by a factory method; the same object is also passed to the superclass
     * constructor.
     */
    private UserGroupMembership memberShip;

    /**
     * The superclass gets a fresh empty MutableUserGroupData, so field values are not copied here;
     * getValue and getIncludedFields read them from originalInfo instead.
     */
    private HelpDeskWrappedUserGroupInfo(UserGroupInfo originalInfo, UserGroupMembership memberShip) {
        // build super data stuff from original but since a new member
        // ship list will be set this has to be replaced to match the
        // new data
        super(originalInfo.getParentID(),
              originalInfo.getID(),
              originalInfo.getName(),
              originalInfo.getType(),
              originalInfo.getLastModified(),
              memberShip,
              new MutableUserGroupData(),
              originalInfo.getPermissions(),
              originalInfo.isActive());
        this.originalInfo = originalInfo;
        this.memberShip = memberShip;
    }

    /**
     * Create the specialized wrapper for the supporters group
     * 
     * @param original the group info to be wrapped for the supporter logic
     * @return the new group info for the supporter group in helpdesk
     */
    public static HelpDeskWrappedUserGroupInfo createForSupporterGroup(UserGroupInfo original) {
        // Only the supporters group may be wrapped this way; a null ID on the given info throws
        // NullPointerException from equals.
        if (!original.getID().equals(HDUsersAndGroups.GROUPID_SUPPORTERS)) {
            throw new IllegalArgumentException("Given Info must be for the supporter group");
        }
        // Union of permission-based users, members of permission-based groups and resource
        // members.
        Set<GUID> memberIDs = getAllSupporters();
        UserGroupMembership member = new UserGroupMembership(memberIDs);
        return new HelpDeskWrappedUserGroupInfo(original, member );
    }

    /**
     * Create the specialized wrapper for the enduser group
     * 
     * @param original the group info to be wrapped for the enduser logic
     * @return the new group info for the enduser group in helpdesk
     */
    public static HelpDeskWrappedUserGroupInfo createForEnduserGroup(UserGroupInfo original) {
        // Same guard as for supporters, but for the end-user group ID.
        if (!original.getID().equals(HDUsersAndGroups.GROUPID_ENDUSER)) {
            throw new IllegalArgumentException("Given Info must be for the enduser group");
        }
        // get all supporter...
        Set<GUID> supporters = getAllSupporters();
        // find all users and remove supporters
        Set<GUID> allUsers = UserManager.getInstance().getSearchEngine()
                                        .simpleSearch(new SearchCommand("useraccounttype",
                                                                        SearchTermOperator.StartsWith,
                                                                        ""));
        // The search result set is changed in place: if the search yields {A, B, C} and supporters
        // are {B}, the end-user members become {A, C}.
        allUsers.removeAll(supporters);
        UserGroupMembership member = new UserGroupMembership(allUsers);
        return new HelpDeskWrappedUserGroupInfo(original, member);
    }

    /**
     * Merges three sources into one HashSet, so a user found by several of them is listed once.
     */
    private static Set<GUID> getAllSupporters() {
        // the members do consist of all users with supporter or
        // administrator permissions and all users of resource groups
        Set<GUID> memberIDs = new HashSet<>();
        memberIDs.addAll(findUsersWithSupporterPermissions());
        memberIDs.addAll(findUsersOfGroupsWithSupporterPermission());
        memberIDs.addAll(findResourceMembers());
        return memberIDs;
    }

    /**
     * Collects the direct member IDs of every group whose type is the resource type.
     */
    private static Collection<? extends GUID> findResourceMembers() {
        Set<GUID> result = new HashSet<>();
        Set<UserGroupInfo> resources = UserGroupManager.getInstance().getGroups(HDUsersAndGroups.RESOURCE);
        resources.forEach(ress -> result.addAll(ress.getMemberIDs()));
        return result;
    }

    /**
     * Finds groups that carry any supporter permission and returns the union of their direct
     * members.
     */
    private static Collection<? extends GUID> findUsersOfGroupsWithSupporterPermission() {
        Set<GUID> result = new HashSet<>();
        // One OR condition per supporter permission, so a group matches if it has at least one of
        // them.
        OrSearchExpression or = new OrSearchExpression();
        for (Permission permission : HDUsersAndGroups.SUPPORTER_PERMISSIONS) {
            or.add(new SearchCondition("permissions",
                                       SearchTermOperator.Equals,
                                       permission.getKey()));
        }
        Set<GUID> groupIds = UserGroupManager.getInstance().getSearchEngine().simpleSearch(new SearchCommand(new SearchExpression[]{or}));
        // The admin group's members always count as supporters, whether or not the search matched
        // it.
        groupIds.add(UsersAndGroups.GROUPID_ADMIN);
        // Dropping the end-user and supporters groups means their stored member lists never feed
        // into the supporter set, even if they carry a supporter permission.
        groupIds.remove(HDUsersAndGroups.GROUPID_ENDUSER);
        groupIds.remove(HDUsersAndGroups.GROUPID_SUPPORTERS);
        for (GUID guid : groupIds) {
            result.addAll(UserGroupManager.getInstance().getGroup(guid).getMemberIDs());
        }
        return result;
    }

    /**
     * Finds users holding any supporter permission directly, or whose account type is
     * Administrator, in a single OR query.
     */
    private static Collection<? extends GUID> findUsersWithSupporterPermissions() {
        OrSearchExpression or = new OrSearchExpression();
        for (Permission permission : HDUsersAndGroups.SUPPORTER_PERMISSIONS) {
            or.add(new SearchCondition("permissions",
                                       SearchTermOperator.Equals,
                                       permission.getKey()));
        }
        or.add(new SearchCondition("useraccounttype",
                                   SearchTermOperator.Equals,
                                   UserAccountType.Administrator.name()));
        // The search engine's set is returned as is; getAllSupporters copies it into its own set.
        Set<GUID> userIds = UserManager.getInstance().getSearchEngine().simpleSearch(new SearchCommand(new SearchExpression[]{or}));
        return userIds;
    }

    /**
     * Uses the same two fields as equals, so equal wrappers give equal hash codes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((memberShip == null) ? 0 : memberShip.hashCode());
        result = prime * result + ((originalInfo == null) ? 0 : originalInfo.hashCode());
        return result;
    }

    /**
     * Two wrappers are equal only if both the original info and the computed membership match;
     * because of the getClass check a wrapper never equals a plain UserGroupInfo.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        HelpDeskWrappedUserGroupInfo other = (HelpDeskWrappedUserGroupInfo)obj;
        if (memberShip == null) {
            if (other.memberShip != null) {
                return false;
            }
        } else if (!memberShip.equals(other.memberShip)) {
            return false;
        }
        if (originalInfo == null) {
            if (other.originalInfo != null) {
                return false;
            }
        } else if (!originalInfo.equals(other.originalInfo)) {
            return false;
        }
        return true;
    }

    /**
     * Identity and descriptive data come from the wrapped group, not from the superclass fields.
     */
    @Override
    public GUID getID() {
        return originalInfo.getID();
    }

    @Override
    public boolean hasParent() {
        return originalInfo.hasParent();
    }

    @Override
    public GUID getParentID() {
        return originalInfo.getParentID();
    }

    @Override
    public UserGroupKey getGroupKey() {
        return originalInfo.getGroupKey();
    }

    @Override
    public String getName() {
        return originalInfo.getName();
    }

    @Override
    public GroupType getType() {
        return originalInfo.getType();
    }

    @Override
    public boolean isAuthenticationGroup() {
        return originalInfo.isAuthenticationGroup();
    }

    @Override
    public long getLastModified() {
        return originalInfo.getLastModified();
    }

    @Override
    public boolean isActive() {
        return originalInfo.isActive();
    }

    @Override
    public Set<Permission> getPermissions() {
        return originalInfo.getPermissions();
    }

    /**
     * Membership queries from here on use the computed membership, not the original group's stored
     * members.
     */
    @Override
    public Set<GUID> getMemberIDs() {
        return memberShip.getMemberIDs();
    }

    @Override
    public Set<GUID> getMemberIDs(MembershipType membershipType) {
        return memberShip.getMemberIDs(membershipType);
    }

    @Override
    public boolean hasMembers() {
        return !memberShip.isEmpty();
    }

    public boolean hasMember(GUID userID) {
        return memberShip.contains(userID);
    }

    public Set<MembershipType> getAllMembershipTypes() {
        return memberShip.getAllMembershipTypes();
    }

    @Override
    public Set<MembershipType> getMembershipTypes(GUID userID) {
        return memberShip.getMembershipTypes(userID);
    }

    public MemberToTypeCardinality getMemberToTypeCardinality() {
        return memberShip.getMemberToTypeCardinality();
    }

    /**
     * Answered by the original info because the superclass was given empty data.
     */
    @Override
    public <VALUE> VALUE getValue(UserGroupField<VALUE> field) {
        return originalInfo.getValue(field);
    }

    @Override
    public String toString() {
        return originalInfo.toString();
    }

    @Override
    public Set<UserGroupField<Object>> getIncludedFields() {
        return originalInfo.getIncludedFields();
    }

    /**
     * The copy is made by the wrapped info with the given membership, so it does not carry this
     * wrapper's computed members.
     */
    @Override
    public UserGroupInfo copyWith(UserGroupMembership membership) {
        return originalInfo.copyWith(membership);
    }

    @Override
    public String getKey() {
        return originalInfo.getKey();
    }

    @Override
    public String getDisplayName() {
        return originalInfo.getDisplayName();
    }

}
