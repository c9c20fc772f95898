package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.general.FieldSetting;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.groups.IHelpDeskUserGroupManager;
import com.inet.helpdesk.usersandgroups.groups.fields.GroupFieldAllowedActions;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldEmail;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldEscalationResourceID;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldHourlyRate;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldID;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldNotificationSettings;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldParentID;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.helpdesk.usersandgroups.user.fields.FieldAllowedActions;
import com.inet.helpdesk.usersandgroups.user.fields.FieldClientDetails;
import com.inet.helpdesk.usersandgroups.user.fields.FieldComputerName;
import com.inet.helpdesk.usersandgroups.user.fields.FieldCostCentre;
import com.inet.helpdesk.usersandgroups.user.fields.FieldCustomUserField;
import com.inet.helpdesk.usersandgroups.user.fields.FieldDepartment;
import com.inet.helpdesk.usersandgroups.user.fields.FieldGroupID;
import com.inet.helpdesk.usersandgroups.user.fields.FieldImportName;
import com.inet.helpdesk.usersandgroups.user.fields.FieldLanguage;
import com.inet.helpdesk.usersandgroups.user.fields.FieldLocationID;
import com.inet.helpdesk.usersandgroups.user.fields.FieldLumpSum;
import com.inet.helpdesk.usersandgroups.user.fields.FieldRoom;
import com.inet.helpdesk.usersandgroups.user.fields.FieldTelephone;
import com.inet.helpdesk.usersandgroups.user.fields.FieldUserID;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCheckScope;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This static class holds constants that represent users, groups or userdata with a specific helpdesk spec.<br>
 * There are also static utility methods like {@link #isNamedUser(UserAccount)},
 * {@link #isSupporter(UserAccount)}, {@link #isEnduser(UserAccount)}, {@link #getUserID(GUID)},
 * {@link #getUserID(UserAccount)}, {@link #getMembersInResource(GUID, MembershipType)}.
 *
 */
public class HDUsersAndGroups
{

    /**
     * field to access userID
     */
    public static final FieldUserID FIELD_USER_ID = new FieldUserID();

    /**
     * field to access computerName
     */
    public static final FieldComputerName FIELD_COMPUTER_NAME = new FieldComputerName();

    /**
     * field to access costCentre
     */
    public static final FieldCostCentre FIELD_COST_CENTRE = new FieldCostCentre();

    /**
     * field to access department
     */
    public static final FieldDepartment FIELD_DEPARTMENT = new FieldDepartment();

    /**
     * field to access importName
     */
    public static final FieldImportName FIELD_IMPORT_NAME = new FieldImportName();

    /**
     * field to access language
     */
    public static final FieldLanguage FIELD_LANGUAGE = new FieldLanguage();

    /**
     * field to access room
     */
    public static final FieldRoom FIELD_ROOM = new FieldRoom();

    /**
     * field to access telephone
     */
    public static final FieldTelephone FIELD_TELEPHONE = new FieldTelephone();

    /**
     * field to access 1st lump sum
     */
    public static final FieldLumpSum FIELD_LUMP_SUM_1 = FieldLumpSum.createFirst();

    /**
     * field to access 2nd lump sum
     */
    public static final FieldLumpSum FIELD_LUMP_SUM_2 = FieldLumpSum.createSecond();

    /**
     * field to access 3rd lump sum
     */
    public static final FieldLumpSum FIELD_LUMP_SUM_3 = FieldLumpSum.createThird();

    /**
     * field to access 1st custom field
     */
    public static final FieldCustomUserField FIELD_CUSTOM_1 = FieldCustomUserField.createFirst();

    /**
     * field to access 2nd custom field
     */
    public static final FieldCustomUserField FIELD_CUSTOM_2 = FieldCustomUserField.createSecond();

    /**
     * field to access 3rd custom field
     */
    public static final FieldCustomUserField FIELD_CUSTOM_3 = FieldCustomUserField.createThird();

    /**
     * field to access 4th custom field
     */
    public static final FieldCustomUserField FIELD_CUSTOM_4 = FieldCustomUserField.createFourth();

    /**
     * field to access 5th custom field
     */
    public static final FieldCustomUserField FIELD_CUSTOM_5 = FieldCustomUserField.createFifth();

    /**
     * field to access 6th custom field
     */
    public static final FieldCustomUserField FIELD_CUSTOM_6 = FieldCustomUserField.createSixth();

    /**
     * field to access groupID
     */
    public static final FieldGroupID FIELD_GROUP_ID = new FieldGroupID();

    /**
     * field to access locationID
     */
    public static final FieldLocationID FIELD_LOCATION_ID = new FieldLocationID();

    /**
     * field to access client details
     */
    public static final FieldClientDetails FIELD_CLIENT_DETAILS = new FieldClientDetails();

    /**
     * field to access allowed action IDs
     */
    public static final FieldAllowedActions FIELD_ALLOWED_ACTIONS = new FieldAllowedActions();

    /**
     * a group type which defines "resource" groups<br>
     * these groups represent groups like "hotline", "software development" or "sales"
     */
    public static final GroupType RESOURCE = GroupType.of("resource");

    /**
     * the membership type which is available only for resource groups.<br>
     * if a user belongs to the group with this membership type, the user can read in the resource group
     */
    public static final MembershipType RESOURCE_MEMBERSHIPTYPE_READ = new MembershipType("read",
        () -> HDFieldDisplayNameProvider.MSG.getMsg("resource.membershipType.readOnly"));

    /**
     * the membership type which is available only for resource groups.<br>
     * if a user belongs to the group with this membership type, the user is a writer.<br>
     * this allows the user to write and read in the resource group
     */
    public static final MembershipType RESOURCE_MEMBERSHIPTYPE_WRITE = new MembershipType("write",
        () -> HDFieldDisplayNameProvider.MSG.getMsg("resource.membershipType.write"));

    /**
    * the grouptypedef for resource groups
    */
    public static final GroupTypeDef GROUPTYPEDEF_RESOURCE = createResourceGroupTypeDef();

    /**
     * the grouptype for supporters group
     */
    public static final GroupType GROUPTYPE_SUPPORTERS = GroupType.of("supporters");

    /**
     * the grouptypedef for supporters group
     */
    public static final GroupTypeDef GROUPTYPEDEF_SUPPORTERS = createSupportersGroupTypeDef();

    /**
     * the user group key for supporters group
     */
    public static final UserGroupKey GROUP_SUPPORTERS = UserGroupKey.of("supporters",
        HDUsersAndGroups.GROUPTYPE_SUPPORTERS);

    /**
     * This is the ID of the predefined supporters group.
     */
    public static final GUID GROUPID_SUPPORTERS = GUID.valueOf("sys09dlmeidonrthlu42m0jcc");

    /**
     * the grouptype for endusers group
     */
    public static final GroupType GROUPTYPE_ENDUSER = GroupType.of("endusers");

    /**
     * the grouptypedef for endusers group
     */
    public static final GroupTypeDef GROUPTYPEDEF_ENDUSER = createEndusersGroupTypeDef();

    /**
     * the user group key for endusers group
     */
    public static final UserGroupKey GROUP_ENDUSER = UserGroupKey.of("endusers", HDUsersAndGroups.GROUPTYPE_ENDUSER);

    /**
     * This is the ID of the predefined end users group.
     */
    public static final GUID GROUPID_ENDUSER = GUID.valueOf("sys10fee317ztmp0ztlgyy502");

    /**
     * field to access resource ID
     */
    public static final ResourceFieldID RES_FIELD_ID = new ResourceFieldID();

    /**
     * field to access parent resource ID
     */
    public static final ResourceFieldParentID RES_FIELD_PARENT_ID = new ResourceFieldParentID();

    /**
     * field to access email
     */
    public static final ResourceFieldEmail RES_FIELD_EMAIL = new ResourceFieldEmail();

    /**
     * field to access escalation resource ID
     */
    public static final ResourceFieldEscalationResourceID RES_FIELD_ESC_RES_ID = new ResourceFieldEscalationResourceID();

    /**
     * field to resource hourly rate
     */
    public static final ResourceFieldHourlyRate RES_FIELD_HOURLY_RATE = new ResourceFieldHourlyRate();

    /**
     * field to resource settings
     */
    public static final ResourceFieldSettings RES_FIELD_SETTINGS = new ResourceFieldSettings();

    /**
     * field to resource notification settings
     */
    public static final ResourceFieldNotificationSettings RES_FIELD_NOTIF_SETTINGS = new ResourceFieldNotificationSettings();

    /**
     * field to resource working hours
     */
    public static final ResourceFieldWorkingHours RES_FIELD_WORKING_HOURS = new ResourceFieldWorkingHours();

    /**
     * field to resource group allowed action IDs
     */
    public static final GroupFieldAllowedActions GROUP_FIELD_ALLOWED_ACTIONS = new GroupFieldAllowedActions();

    /**
     * Bit flag for the parent-resource check: the parent's read membership counts. Combined with
     * CHECK_RESOURCE_WRITE by bitwise AND in hasPermissionByParentResource.
     */
    private static final int CHECK_RESOURCE_READ            = 1;

    /**
     * Bit flag for the parent-resource check: the parent's write membership counts. Must stay a
     * distinct power of two from CHECK_RESOURCE_READ.
     */
    private static final int CHECK_RESOURCE_WRITE           = 2;

    /**
     * Both flags set (1 | 2 = 3), so either a read or a write membership on a parent satisfies the
     * check.
     */
    private static final int CHECK_RESOURCE_READ_OR_WRITE   = 3;

    /**
     * Helpdesk Permissions which are used to identify a Supporter
     */
    public static final Permission[] SUPPORTER_PERMISSIONS = { HdPermissions.DISPATCHER,
                                                               HdPermissions.TICKET_RESOURCES_READ };

    private static GroupTypeDef createResourceGroupTypeDef()
    {
        Set<MembershipType> membershipTypes = new HashSet<MembershipType>();
        membershipTypes.add( RESOURCE_MEMBERSHIPTYPE_READ );
        membershipTypes.add( RESOURCE_MEMBERSHIPTYPE_WRITE );
        // Resource groups allow both read and write membership types, and the cardinality One lets
        // a member hold only one of them per group.
        return new GroupTypeDef( 500, RESOURCE, membershipTypes, MemberToTypeCardinality.One )
        {
            @Override
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.resources");
            }

            public URL getIconURL( int size )
            {
                // Sizes up to 32 get the small icon, every larger size the 96 pixel one.
                if( size <= 32 )
                {
                    return getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/resourcegroups_32.png" );
                }
                return getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/resourcegroups_96.png" );
            }

            public String getDescription()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.resources.description");
            }

            public String getCreateLabel()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.resources.createlabel");
            }

            // Resource groups may share names; see getFirstActiveResourceMatchedByName, which then
            // picks just one.
            public boolean allowsNonUniqueNames()
            {
                return true;
            }

            public boolean inheritsMembershipsFromParent()
            {
                // Memberships of a parent resource carry over to its children, matching the parent
                // checks in this class.
                return true;
            }

            @Override
            public int getMaxTreeLevel()
            {
                // Resource trees are limited to two levels, which keeps the parent-resource walks
                // and the single parent fallback in getMembersInResource shallow.
                return 2;
            }
        };
    }

    private static GroupTypeDef createSupportersGroupTypeDef()
    {
        // Supporters is a fixed system group: it cannot be created, deactivated, renamed, removed
        // or have its membership edited by hand.
        return new GroupTypeDef( 40, GROUPTYPE_SUPPORTERS, GroupTypeDef.GroupTypeRestrictions.PreventCreation,
                                 GroupTypeDef.GroupTypeRestrictions.PreventDeactivation,
                                 GroupTypeDef.GroupTypeRestrictions.PreventRenaming,
                                 GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing,
                                 GroupTypeDef.GroupTypeRestrictions.PreventRemoval )
        {
            @Override
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.supporters");
            }

            public String getDescription()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.supporters.description");
            }

            public URL getIconURL( int size )
            {
                if( size <= 32 )
                {
                    return getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/supportergroup_32.png" );
                }
                return getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/supportergroup_96.png" );
            }

            public boolean isSystemGroup()
            {
                return true;
            }
        };
    }

    private static GroupTypeDef createEndusersGroupTypeDef()
    {
        // Same restrictions as the supporters type; end users is likewise a fixed system group.
        return new GroupTypeDef( 40, GROUPTYPE_ENDUSER, GroupTypeDef.GroupTypeRestrictions.PreventCreation,
                                 GroupTypeDef.GroupTypeRestrictions.PreventDeactivation,
                                 GroupTypeDef.GroupTypeRestrictions.PreventRenaming,
                                 GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing,
                                 GroupTypeDef.GroupTypeRestrictions.PreventRemoval )
        {
            @Override
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.endusers");
            }

            public String getDescription()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg("grouptype.endusers.description");
            }

            public URL getIconURL( int size )
            {
                if( size <= 32 )
                {
                    return getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/usergroups_32.png" );
                }
                return getClass().getResource( "/com/inet/helpdesk/usersandgroups/images/usergroups_96.png" );
            }

            public boolean isSystemGroup()
            {
                return true;
            }
        };
    }

    /**
     * intern use
     *
     * @return the group type definitions which should be registered for the virtual file relutions model
     */
    public static Set<GroupTypeDef> getGroupTypeDefinitionsForRegistration()
    {
        Set<GroupTypeDef> defs = new HashSet<GroupTypeDef>();
        defs.add( GROUPTYPEDEF_RESOURCE );
        defs.add( GROUPTYPEDEF_SUPPORTERS );
        defs.add( GROUPTYPEDEF_ENDUSER );
        return defs;
    }

    /**
     * intern use
     * 
     * @return the predefined users groups which should be registered for the virtual file relutions model
     */
    public static Set<PredefinedUserGroup> getPredefinedUserGroupsForRegistration()
    {
        Set<PredefinedUserGroup> groups = new HashSet<PredefinedUserGroup>();
        groups.add( new PredefinedUserGroup( GROUP_SUPPORTERS, GROUPID_SUPPORTERS, new MutableUserGroupData() )
        {
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg("group.supporter");
            }
        } );
        groups.add( new PredefinedUserGroup( GROUP_ENDUSER, GROUPID_ENDUSER, new MutableUserGroupData() )
        {
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg("group.endusers");
            }
        } );
        return groups;
    }

    /**
     * this method is intended to be used by {@link UsersAndGroups} for registration purposes.<br>
     * please DO NOT use this method, use {@link #getFieldsWithValuesInTblUser()} instead.<br>
     * this list does not only contain those fields that have values in tblUser!
     *
     * @return all user fields that should be registered on an empty virtual file relutions db instance.
     */
    @Nonnull
    public static List<UserField<?>> getUserFieldsForRegistration()
    {
        // Starts from the tblUser fields in their fixed order and appends the two fields that have
        // no tblUser column.
        List<UserField<?>> result = new ArrayList<UserField<?>>( getFieldsWithValuesInTblUser() );
        result.add( FIELD_CLIENT_DETAILS );
        result.add( FIELD_ALLOWED_ACTIONS );
        return result;
    }

    /**
     * this method is intended to be used by {@link UsersAndGroups} for registration purposes.<br>
     * please DO NOT use this method, use {@link #getResourceGroupFieldsWithValuesInTblRessourcen()} instead.<br>
     * this list does not only contain those fields that have values in tblRessourcen!
     *
     * @return all group fields that should be registered on an empty virtual file relutions db instance.
     */
    @Nonnull
    public static List<UserGroupField<?>> getGroupFieldsForRegistration()
    {
        // Copies into a new list because Arrays.asList yields a fixed-size list that would reject
        // add.
        List<UserGroupField<?>> result = new ArrayList<UserGroupField<?>>( getResourceGroupFieldsWithValuesInTblRessourcen() );
        result.add( GROUP_FIELD_ALLOWED_ACTIONS );
        return result;
    }

    /**
     * @return a list of the resource group fields that have a value in tblRessourcen.
     */
    public static List<UserGroupField<?>> getResourceGroupFieldsWithValuesInTblRessourcen()
    {
        return Arrays.asList( RES_FIELD_ID, RES_FIELD_PARENT_ID, RES_FIELD_EMAIL, RES_FIELD_ESC_RES_ID,
                              RES_FIELD_HOURLY_RATE, RES_FIELD_SETTINGS, RES_FIELD_NOTIF_SETTINGS, RES_FIELD_WORKING_HOURS );
    }

    /**
     * this method is intended to be used by {@link UsersAndGroups} for registration purposes.<br>
     *
     * @return all {@link FieldAndGroupTypeAssociation}s that should be registered on an empty virtual file relutions db
     *         instance.
     */
    public static List<FieldAndGroupTypeAssociation> getFieldAndGroupTypeAssociationsForRegistration()
    {
        // The resource group type gets every registered group field, including the allowed-actions
        // field.
        Set<String> fieldKeys =
                getGroupFieldsForRegistration().stream().map( Field::getKey ).collect( Collectors.toSet() );
        FieldAndGroupTypeAssociation resourceFieldBundle =
                new FieldAndGroupTypeAssociation( RESOURCE, fieldKeys );
        // All other group types get only the allowed-actions field, so it can be evaluated for any
        // group in getEffectiveAllowedActionsForUser.
        FieldAndGroupTypeAssociation standardFieldBundle =
                new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_STANDARD,
                                                  new String[] { GROUP_FIELD_ALLOWED_ACTIONS.getKey() } );
        FieldAndGroupTypeAssociation allUsersFieldBundle =
                new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_ALLUSERS,
                                                  new String[] { GROUP_FIELD_ALLOWED_ACTIONS.getKey() } );
        FieldAndGroupTypeAssociation authFieldBundle =
                new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_AUTH,
                                                  new String[] { GROUP_FIELD_ALLOWED_ACTIONS.getKey() } );

        FieldAndGroupTypeAssociation supportersFieldBundle =
                new FieldAndGroupTypeAssociation( GROUPTYPE_SUPPORTERS,
                                                  new String[] { GROUP_FIELD_ALLOWED_ACTIONS.getKey() } );
        FieldAndGroupTypeAssociation endusersFieldBundle =
                new FieldAndGroupTypeAssociation( GROUPTYPE_ENDUSER,
                                                  new String[] { GROUP_FIELD_ALLOWED_ACTIONS.getKey() } );

        List<FieldAndGroupTypeAssociation> bundles = new ArrayList<FieldAndGroupTypeAssociation>();
        bundles.add( resourceFieldBundle );
        bundles.add( standardFieldBundle );
        bundles.add( allUsersFieldBundle );
        bundles.add( authFieldBundle );
        bundles.add( supportersFieldBundle );
        bundles.add( endusersFieldBundle );
        return bundles;
    }

    /**
     * this method is intended to be used by {@link UsersAndGroups} for registration purposes.<br>
     * the optional fields having values in tblUser are listed here in order.<br>
     * this list is NOT identical with the list returned by {@link #getUserFieldsForRegistration()}!
     *
     * @return all fields that have values for tblUser. these fields also MUST be registered at an empty virtual file
     *         relutions db instance.
     */
    @Nonnull
    public static List<UserField<?>> getFieldsWithValuesInTblUser()
    {
        // Order matters to callers, as this list is documented as the ordered tblUser fields.
        List<UserField<?>> fields = new ArrayList<UserField<?>>();
        fields.add( FIELD_USER_ID );
        fields.add( FIELD_COMPUTER_NAME );
        fields.add( FIELD_COST_CENTRE );
        fields.add( FIELD_DEPARTMENT );
        fields.add( FIELD_IMPORT_NAME );
        fields.add( FIELD_LANGUAGE );
        fields.add( FIELD_ROOM );
        fields.add( FIELD_TELEPHONE );
        fields.add( FIELD_LUMP_SUM_1 );
        fields.add( FIELD_LUMP_SUM_2 );
        fields.add( FIELD_LUMP_SUM_3 );
        fields.add( FIELD_CUSTOM_1 );
        fields.add( FIELD_CUSTOM_2 );
        fields.add( FIELD_CUSTOM_3 );
        fields.add( FIELD_CUSTOM_4 );
        fields.add( FIELD_CUSTOM_5 );
        fields.add( FIELD_CUSTOM_6 );
        fields.add( FIELD_GROUP_ID );
        fields.add( FIELD_LOCATION_ID );
        return fields;
    }

    /**
     * @param account
     *            a UserAccount
     * @return true if the user account is a member of a resource group, else false.
     */
    public static boolean isResourceMember( @Nonnull UserAccount account )
    {
        Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( account.getID() );
        for( UserGroupInfo group : groups )
        {
            // Compared by reference, which relies on GroupType.of handing back the same instance
            // for "resource".
            if( group.getType() == RESOURCE )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param userId
     * @param resourceGroup
     * @return <code>true</code>, if the user has a write permission in this resourceGroup (it means the MembershipType
     *         is RESOURCE_MEMBERSHIPTYPE_WRITE) or belongs to a parent resourceGroup and has a write permission in this
     *         resourceGroup. Return false, if the resourceGroup has members except for this user.
     */
    public static boolean hasWritePermissionInResource( GUID userId, UserGroupInfo resourceGroup )
    {
        // getMembershipTypes may return null when the user is not a member; the null check guards
        // that case.
        Set<MembershipType> membershipTypes = resourceGroup.getMembershipTypes( userId );
        if( membershipTypes != null && membershipTypes.contains( RESOURCE_MEMBERSHIPTYPE_WRITE ) )
        {
            return true;
        }
        // Only reached when the user lacks direct write membership; falls back to ancestors of a
        // member-less group.
        if( hasPermissionByParentResource( userId, resourceGroup, CHECK_RESOURCE_WRITE ) )
        {
            return true;
        }

        return false;
    }

    /**
     * @param userId
     * @param resourceGroup
     * @return <code>true</code>, if the user has access ('read' or 'write') in this resourceGroup (it means the MembershipType
     *         is RESOURCE_MEMBERSHIPTYPE_READ or RESOURCE_MEMBERSHIPTYPE_WRITE) or belongs to a parent resourceGroup and has an access 
     *         to this resourceGroup. Return false, if the resourceGroup has members except for this user.
     */
    public static boolean hasAccessInResource( GUID userId, UserGroupInfo resourceGroup )
    {
        Set<MembershipType> membershipTypes = resourceGroup.getMembershipTypes( userId );
        // Either membership type grants access, so a write member counts here although
        // hasReadPermissionInResource would not accept it.
        if( membershipTypes != null && (membershipTypes.contains( RESOURCE_MEMBERSHIPTYPE_READ ) || membershipTypes.contains( RESOURCE_MEMBERSHIPTYPE_WRITE )) )
        {
            return true;
        }
        if( hasPermissionByParentResource( userId, resourceGroup, CHECK_RESOURCE_READ_OR_WRITE ) )
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * @param userId
     * @param resourceGroup
     * @return <code>true</code>, if the user has a read permission in this resourceGroup (it means the MembershipType
     *         is RESOURCE_MEMBERSHIPTYPE_READ) or belongs to a parent resourceGroup and has a read permission in this
     *         resourceGroup. Return false, if the resourceGroup has members except for this user.
     */
    public static boolean hasReadPermissionInResource( GUID userId, UserGroupInfo resourceGroup )
    {
        Set<MembershipType> membershipTypes = resourceGroup.getMembershipTypes( userId );
        // Only the read type is accepted; a direct write member returns false here unless a parent
        // grants read.
        if( membershipTypes != null && membershipTypes.contains( RESOURCE_MEMBERSHIPTYPE_READ ) )
        {
            return true;
        }
        if( hasPermissionByParentResource( userId, resourceGroup, CHECK_RESOURCE_READ ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Walks up the resource tree while the current group has no members at all. A group with any
     * member stops inheritance, even if this user is not among them, so the result is then false.
     * Recurses through every ancestor until one grants the requested kind or the parent ID is
     * null.
     */
    private static boolean hasPermissionByParentResource( GUID userId, UserGroupInfo resourceGroup, int checkWhat )
    {
        GUID parentID = resourceGroup.getParentID();
        // Inheritance only applies to member-less child groups; a child with its own members
        // defines access by itself.
        if( parentID != null && !resourceGroup.hasMembers() )
        {
            UserGroupInfo parentGroup = UserGroupManager.getInstance().getGroup( parentID );
            // An unknown parent ID ends the walk with false instead of failing.
            if( parentGroup != null )
            {
                Set<MembershipType> membershipTypes = parentGroup.getMembershipTypes( userId );
                if( membershipTypes != null )
                {
                    // With checkWhat = 3 both terms are tested; with 1 only read and with 2 only
                    // write. Write does not imply read here: a write-only member of the parent
                    // fails a CHECK_RESOURCE_READ check.
                    if( ((checkWhat & CHECK_RESOURCE_READ) == CHECK_RESOURCE_READ)  &&  membershipTypes.contains( RESOURCE_MEMBERSHIPTYPE_READ  )  ||
                        ((checkWhat & CHECK_RESOURCE_WRITE)== CHECK_RESOURCE_WRITE) &&  membershipTypes.contains( RESOURCE_MEMBERSHIPTYPE_WRITE )
                      )
                    {
                        return true;
                    }
                }
                // Continues to the grandparent even if the parent has memberships for this user
                // that did not match, as long as the parent itself has no members.
                if( hasPermissionByParentResource( userId, parentGroup, checkWhat ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A user is a named user, if it is either a member of a resource group
     * ({@link #RESOURCE}) or if it has at least one of the permissions given in
     * {@link HdPermissions#getNamedUserLicensePermissions()}
     *
     * @param account
     *            a user account
     * @return true if the user is a named user.
     */
    public static boolean isNamedUser( @Nonnull UserAccount account )
    {
        // Resource membership alone makes a named user, independent of permissions.
        return isResourceMember( account ) || SystemPermissionChecker.hasAnyPermission( account, HdPermissions.getNamedUserLicensePermissions() );
    }

    /**
     * Check if a user has the dispatcher permission
     * 
     * @param account
     * @return true if user is a dispatcher
     */
    public static boolean isDispatcher( @Nonnull UserAccount account )
    {
        return SystemPermissionChecker.hasAnyPermission( account, HdPermissions.DISPATCHER );
    }

    /**
     * Check if user has user management rights.
     * 
     * @param account
     *            user which is checked for permission
     * @return true, when the user has user management rights.
     */
    public static boolean isUserManager( @Nonnull UserAccount account )
    {
        return SystemPermissionChecker.hasAnyPermission( account, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
    }

    /**
     * Check if a user is supporter, i.e. has one of the {@link #SUPPORTER_PERMISSIONS} or is a member of a resource group
     * 
     * @param account
     *            {@link UserAccount}
     * @return true if user is supporter
     */
    public static boolean isSupporter( @Nonnull UserAccount account )
    {
        return SystemPermissionChecker.hasAnyPermission( account, SUPPORTER_PERMISSIONS ) || isResourceMember( account );
    }

    /**
     * Check if a user is supporter, i.e. is a member of an active resource group or has one of the
     * {@link #SUPPORTER_PERMISSIONS}. If system permissions are disabled, every user is a supporter.
     *
     * @param userAccountID guid form a {@link UserAccount}
     * @param groupsForUser direct groups of the user
     * @return true if user is supporter
     */
    public static boolean isSupporter( @Nullable GUID userAccountID, @Nonnull Set<UserGroupInfo> groupsForUser )
    {
        // With system permissions switched off every caller counts as a supporter, even a null or
        // unknown ID.
        if( !SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get() )
        {
            return true;
        }
        // A null or unknown account ID yields false once permissions are enabled.
        UserAccount userAccount = userAccountID == null ? null : UserManager.getInstance().getUserAccount( userAccountID );
        if( userAccount == null )
        {
            return false;
        }
        // Only active resource groups count here, unlike isSupporter(UserAccount), which accepts
        // any resource membership.
        if( groupsForUser.stream().anyMatch( g -> g.getType() == RESOURCE && g.isActive() ) )
        {
            return true;
        }
        // Builds a scope from the given groups so the permission check uses them instead of
        // looking up the user's groups again.
        PermissionCheckScope scope = new PermissionCheckScope()
        {

            @Override
            public UserAccount getUserAccount()
            {
                return userAccount;
            }

            @Override
            public UserGroupInfo getAllUsersGroup()
            {
                // Assumes the all-users group is among the given groups; otherwise get() throws
                // NoSuchElementException.
                return groupsForUser.stream().filter( g -> UsersAndGroups.GROUPID_ALLUSERS.equals( g.getID() ) ).findFirst().get();
            }

            @Override
            public Set<UserGroupInfo> getUserGroups()
            {
                return groupsForUser;
            }

        };
        return SystemPermissionChecker.hasAnyPermission( scope, SUPPORTER_PERMISSIONS );
    }

    /**
     * Check if a user is an end-user, i.e. not a supporter
     * 
     * @param account
     *            {@link UserAccount}
     * @return true if user is an end-user.
     */
    public static boolean isEnduser( @Nonnull UserAccount account )
    {
        // Exactly the negation of isSupporter, so any resource member or permission holder is
        // never an end user.
        return !isSupporter( account );
    }

    /**
     * Check if a user is an end-user, i.e. not a supporter
     *
     * @param userAccountID guid form a {@link UserAccount}
     * @param groupsForUser direct groups of the user
     * @return true if user is an end-user.
     */
    public static boolean isEnduser( @Nullable GUID userAccountID, @Nonnull Set<UserGroupInfo> groupsForUser )
    {
        return !isSupporter( userAccountID, groupsForUser );
    }

    /**
     * retrieves the helpdesk internal userID from an {@code GUID}-based userAccountID
     *
     * @param accountID
     *            an {@link GUID} that uniquely identifies a user account.
     * @return the numeric userID associated with {@code userAccountID}. If either {@code userAccountID} is not known or
     *         does not refer to a helpdesk user, -1 is returned.
     */
    public static int getUserID( GUID accountID )
    {
        return getUserID( UserManager.getInstance().getUserAccount( accountID ) );
    }

    /**
     * retrieves the helpdesk internal userID from an {@code UserAccount}-based userAccountID
     *
     * @param userAccount
     *            an {@link UserAccount}
     * @return the numeric userID associated with {@code userAccountID}. If either {@code userAccountID} is not known or
     *         does not refer to a helpdesk user, -1 is returned.
     */
    public static int getUserID( UserAccount userAccount )
    {
        // A null account, for example from an unknown GUID in getUserID(GUID), maps to -1.
        if( userAccount == null )
        {
            return -1;
        }
        Integer value = userAccount.getValue( FIELD_USER_ID );
        // Accounts without a helpdesk user ID also map to -1.
        if( value == null )
        {
            return -1;
        }
        return value.intValue();
    }

    /**
     * this method retrieves the user account for a helpdesk userID
     *
     * @param userID
     *            the numeric userID associated with this user.
     * @return the user account associated with {@code userID}. If either {@code userID} {@code <0} or if there is
     *         no user account with this ID defined, {@code null} is returned.
     */

    @Nullable
    public static UserAccount getUserAccount( int userID )
    {
        UserManager manager = UserManager.getInstance();
        return getUserAccount( userID, manager );
    }

    /**
     * this method retrieves the user account for a helpdesk userID
     *
     * @param userID
     *            the numeric userID associated with this user and
     * @param manager
     *            the {@link UserManager}
     * @return the user account associated with {@code userID}. If either {@code userID} {@code <0} or if there is
     *         no user account with this ID defined, {@code null} is returned.
     */

    @Nullable
    public static UserAccount getUserAccount( int userID, UserManager manager )
    {
        // Negative IDs are rejected before searching, so -1 from getUserID round-trips to null.
        if( userID < 0 )
        {
            return null;
        }
        // Searches the index by the "usrid" key for an exact match of the numeric ID.
        SearchCommand command =
                new SearchCommand( new SearchExpression[] { new SearchCondition( "usrid", SearchCondition.SearchTermOperator.Equals, Integer.valueOf( userID ) ) } );
        SearchResult<GUID> result = manager.getSearchEngine().search( command );
        List<SearchResultEntry<GUID>> entries = result.getEntries();
        if( entries.isEmpty() )
        {
            return null;
        }
        // If several accounts matched, only the first entry is used.
        GUID accountID = entries.get( 0 ).getId();
        return manager.getUserAccount( accountID );
    }

    /**
     * @param resourceId
     * @param membershipType
     * @return The user IDs from the given resource group with given membership type.
     */
    public static Set<GUID> getMembersInResource( GUID resourceId, MembershipType membershipType )
    {
        // Throws NullPointerException if the resource ID is unknown, as the group is used without
        // a null check.
        UserGroupInfo resource = UserGroupManager.getInstance().getGroup( resourceId );
        Set<GUID> memberIDs = resource.getMemberIDs( membershipType );
        // Falls back only one level, to the direct parent, and only when this group has no members
        // of the requested type.
        if( resource.getParentID() != null && memberIDs.isEmpty() )
        { // if the resource has no such members, use the members of the parent resource
            UserGroupInfo resourceParent = UserGroupManager.getInstance().getGroup( resource.getParentID() );
            memberIDs = resourceParent.getMemberIDs( membershipType );
        }
        return memberIDs;
    }

    /**
     * @param resID
     *            a resource ID, must be greater than 0.
     * @return the GUID of the resource group associated with the helpdesk resource, represented by {@code resID} or
     *         {@code null}, if there is no such user group or if resId <=0
     */
    @Nullable
    public static GUID getResourceGroupUUID( int resID )
    {
        // Zero and negative resource IDs never map to a group.
        if( resID <= 0 )
        {
            return null;
        }
        UserGroupInfo res = getResource( resID );
        // if no user group (resource group) with the given resource ID can be found, return
        // an null ID and log an Throwable
        if( res == null )
        {
            // Logged as a Throwable so the stack trace shows which caller asked for the missing
            // resource.
            HDLogger.error( new Throwable( "User Group representing resource with ID =\"" + resID + "\" could not be found." ) );
            return null;
        }
        return res.getID();
    }

    /**
     * @param resID
     *            a resource ID, must be greater than 0.
     * @return a resource group that represent by {@code resID} or {@code null}, if
     *         there is no such user group
     */
    public static UserGroupInfo getResource( int resID )
    {
        return ((IHelpDeskUserGroupManager)UserGroupManager.getInstance()).getUserGroupInfoForResourceId( resID );
    }

    /**
     * @param resourceGroupId
     *            the ID of a resource group
     * @return the resource Id of the resource group represented by {@code resourceGroupId}
     */
    public static int getResourceId( GUID resourceGroupId )
    {
        // Uses the recovery-enabled manager so deleted resource groups still resolve; a group
        // without a resource ID value fails on unboxing.
        return (Integer)UserGroupManager.getRecoveryEnabledInstance().getGroup( resourceGroupId ).getValue( RES_FIELD_ID );
    }

    /**
     * Return group represented by resource id. The resourcegroup can be inactive.
     *
     * @param resID
     *            which represent a group
     * @return the group represent by the resID, also in state deleted
     */
    public static UserGroupInfo getResourceFromRecoveryEnabledManager( int resID )
    {
        return ((IHelpDeskUserGroupManager)UserGroupManager.getRecoveryEnabledInstance()).getUserGroupInfoForResourceId( resID );
    }

    /**
     * @param ressourceGroup
     *            the resource group to check, can be null
     * @return write/read/blocked/deleted depend on resource group permissions
     */
    public static String getResourceIconKey( UserGroupInfo ressourceGroup )
    {
        // A missing or inactive group always reads as deleted, before any permission is looked at.
        if( ressourceGroup == null || !ressourceGroup.isActive() )
        {
            return "deleted";
        }
        else
        {
            // Global permissions are checked before memberships; write always wins over read, so
            // the order of branches decides the icon.
            if( SystemPermissionChecker.checkAccess( HdPermissions.TICKET_RESOURCES_READ_WRITE ) )
            {
                return "write";
            }
            else if( hasWritePermissionInResource( UserManager.getInstance().getCurrentUserAccountID(), ressourceGroup ) )
            {
                return "write";
            }
            else if( SystemPermissionChecker.checkAccess( HdPermissions.TICKET_RESOURCES_READ ) )
            {
                return "read";
            }
            else if( hasReadPermissionInResource( UserManager.getInstance().getCurrentUserAccountID(), ressourceGroup ) )
            {
                return "read";
            }
            else
            {
                return "blocked";
            }
        }
    }

    /**
     * if there are more user groups of the resource type with the same name, first occurrence is used
     * 
     * @param resourceName
     * @return the first resource group with this name (case-insensitive) or {@code null} if there is none
     */
    public static UserGroupInfo getFirstActiveResourceMatchedByName( String resourceName )
    {
        Set<UserGroupInfo> resources = UserGroupManager.getInstance().getGroups( HDUsersAndGroups.RESOURCE );
        // Returns the first match in the set's iteration order, which is not defined when names
        // repeat. Only active groups are considered, and a null resourceName throws.
        return resources.stream().filter( ugi -> resourceName.equalsIgnoreCase( ugi.getName() ) && ugi.isActive() ).findFirst().orElse( null );
    }

    /**
    * session local cache of the field settings
    */
    private static SessionLocal<Map<Integer, FieldSetting>> localFieldSettings = new SessionLocal<>();

    /**
     * check if a specific field option is set
     * 
     * @param settingsId
     *            setting id
     * @param option
     *            option of the sub-setting to check
     * @return true if the sub-option is set
     */
    public static boolean isFieldOptionSet( int settingsId, int option )
    {
        // Field settings are loaded once per session and cached, so changes made later in the same
        // session are not seen.
        Map<Integer, FieldSetting> settingMap = localFieldSettings.get();
        if(settingMap == null) {
            try
            {
                settingMap = ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class ).getFieldSettings();
                localFieldSettings.set( settingMap );
            }
            catch( ServerDataException e )
            {
                // Loading failures become unchecked so callers need not handle
                // ServerDataException.
                throw new IllegalStateException(e);
            }
        }
        FieldSetting setting = settingMap.get( Integer.valueOf( settingsId ) );
        if( setting == null )
        {
            // An unknown setting ID is treated as a caller error, not as option not set.
            throw new IllegalArgumentException( "no known setting " + settingsId );
        }
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // Every bit of option must be set. For example, with a value of 6 and an option of 2 the
        // result is true, and with an option of 3 it is false. The value is always read for
        // editing users in the end user context.
        return (setting.getOptionValue( ActionType.editUser, ContextType.enduser, currentUserAccount ) & option) == option;
    }

    /**
     * Check whether the given ID is the one of the privileged user (admin).
     * 
     * @param userId
     *            the numeric ID of the user
     * @return true, if user is the privileged user.
     */
    public static boolean isPrivilegedUser( final int userId )
    {
        // The privileged user is marked by the highest int value as its numeric ID.
        return userId == Integer.MAX_VALUE;
    }

    /**
     * Check whether the given ID is the one of the privileged user (admin).
     * 
     * @param userId
     *            the guid of the user
     * @return true, if user is the privileged user.
     */
    public static boolean isPrivilegedUser( final GUID userId )
    {
        // Compares by value, so any GUID equal to PRIVILEGED_ACCOUNT_ID matches.
        return UserManager.PRIVILEGED_ACCOUNT_ID.equals( userId );
    }

    /**
     * Calculate the actual allowed actions for a concrete user.
     * 
     * @param account
     *            the user
     * @return the set of allowed actions by user field and groups.
     */
    public static Set<Integer> getEffectiveAllowedActionsForUser( final UserAccount account )
    {
        Set<Integer> result = new HashSet<>();
        // Administrator accounts get every valid action regardless of their field or groups.
        if( account.getAccountType() == UserAccountType.Administrator )
        {
            return ActionManager.getInstance().getAllValidIds();
        }
        else
        {
            // Assumes the field value is never null; a null would throw here.
            result.addAll( account.getValue( FIELD_ALLOWED_ACTIONS ) );
        }
        for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( account.getID() ) )
        {
            // Inactive groups add nothing.
            if( group.isActive() )
            {
                // Membership in the active admin group grants all actions and ends the loop early.
                if( group.getID().equals( UsersAndGroups.GROUPID_ADMIN ) )
                {
                    return ActionManager.getInstance().getAllValidIds();
                }
                else
                {
                    // The allowed actions from every active group are added together. A group can
                    // only add actions and never remove them.
                    result.addAll( group.getValue( GROUP_FIELD_ALLOWED_ACTIONS ) );
                }
            }
        }
        return result;
    }
}
