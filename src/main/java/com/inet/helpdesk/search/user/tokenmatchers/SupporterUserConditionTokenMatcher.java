package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Matches &quot;supporter&quot;.
 *
 */
public class SupporterUserConditionTokenMatcher extends UserConditionTokenMatcher
{
    @Override
    public String getTag()
    {
        return "supporter";
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return "supporter";
    }

    @Override
    @Nullable
    Set<GUID> getAccountIDs( @Nonnull String value )
    {
        // An empty value is treated as "supporter"; an unknown value gives an empty set, so only
        // the active-user condition stays and no account id is added.
        switch( value.toLowerCase() )
        {
            case "named":
                // Named licence permissions include resource group members, as supporters do.
                return getUsersWithPermissions( true, HdPermissions.getNamedUserLicensePermissions());
            case "supporter":
            case "":
                return getUsersWithPermissions( true, HdPermissions.DISPATCHER, HdPermissions.TICKET_RESOURCES_READ );
            case "dispatcher":
                return getDispatcherIDs();
            default:
                return new HashSet<>();
        }
    }

    /**
     * @return a set of all dispatcher IDs or {@code null} if all users have this permission or system permissions are disabled
     */
    @Nullable
    public static Set<GUID> getDispatcherIDs()
    {
        // Resource group members are left out here, unlike for supporters.
        return getUsersWithPermissions( false, HdPermissions.DISPATCHER );
    }

    /**
     * @param ressourceMembers If {@code true} then add group members of ressource groups
     * @param permissions the permissions to check
     * @return a set of all user IDs of users having any of the given permissions, or {@code null} if all users have one
     *         of these permissions or system permissions are disabled
     */
    @Nullable
    static Set<GUID> getUsersWithPermissions( boolean ressourceMembers, Permission... permissions )
    {
        // The all-users group is looked up before the enabled check, so this runs even when system
        // permissions are disabled.
        final UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
        UserGroupInfo allUsersGroup = groupManager.getGroup( UsersAndGroups.GROUP_ALLUSERS );
        List<Permission> permissionsList = Arrays.asList( permissions );
        if( !SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get() )
        {
            // Null tells callers that no narrowing is possible; every caller must handle it.
            return null;
        }
        Set<Permission> allUsersPermissions = allUsersGroup.getPermissions();
        // a permission counts as granted to all users only if its parent permissions are granted too
        if( permissionsList.stream().anyMatch( permissionToCheck -> {
            Collection<Permission> permissionsPlusParents = new HashSet<>();
            permissionsPlusParents.add( permissionToCheck );
            while( permissionToCheck.getParentKey() != null )
            {
                // Walks up the chain of parent keys until a permission has none; every ancestor
                // must also be granted to all users.
                permissionToCheck = Permission.valueOfExistingOrCreate( permissionToCheck.getParentKey() );
                permissionsPlusParents.add( permissionToCheck );
            }
            return allUsersPermissions.containsAll( permissionsPlusParents );
        } ) )
        {
            // If one of the permissions is effectively granted to everyone, returning a full user
            // list would be pointless, so null is returned.
            return null;
        }

        Set<GUID> userIDs = new HashSet<>();

        // get users which are directly assigned to valid user groups
        Set<GUID> groupResult = groupManager.getSearchEngine().simpleSearch( createSearchCommand( permissionsList, true, ressourceMembers, false ) );
        // Group search hits include admin groups and, if requested, resource groups besides groups
        // holding one of the permissions.
        for( GUID id : groupResult )
        {
            // the search results are not a final information, the group might be inactive
            UserGroupInfo groupInfo = groupManager.getGroup( id );
            if( groupInfo != null && groupInfo.isActive() )
                userIDs.addAll( groupInfo.getMemberIDs() );
        }

        // get users which have the permissions themselves or are administrators
        final UserManager userManager = UserManager.getRecoveryEnabledInstance();
        Set<GUID> userResult = userManager.getSearchEngine().simpleSearch( createSearchCommand( permissionsList, false, false, true ) );
        // Users found directly and through groups are merged in a set, so a user found both ways
        // appears once.
        userIDs.addAll( userResult );

        return userIDs;
    }

    @Nonnull
    private static SearchCommand createSearchCommand( List<Permission> namedUserPermissions, boolean isGroup, boolean includeResources, boolean includeAdministator )
    {
        // All conditions are OR-ed, so a hit needs only one permission, group type or account
        // type.
        OrSearchExpression or = new OrSearchExpression();
        for( Permission p : namedUserPermissions )
            or.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.Equals, p.getKey() ) );

        if( isGroup )
            or.add( new SearchCondition( "grouptype", SearchCondition.SearchTermOperator.Equals, UsersAndGroups.GROUPTYPE_ADMIN.getName() ) );

        if( includeResources )
            or.add( new SearchCondition( "grouptype", SearchCondition.SearchTermOperator.Equals, HDUsersAndGroups.RESOURCE.getName() ) );

        if( includeAdministator )
            or.add( new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Equals, UserAccountType.Administrator.name() ) );

        return new SearchCommand( new SearchExpression[]{or} );
    }
}
