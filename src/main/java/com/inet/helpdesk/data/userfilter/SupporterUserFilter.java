package com.inet.helpdesk.data.userfilter;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.function.Supplier;

/**
 * Filter for supporters or users that are not supporters.
 */
@Deprecated
public class SupporterUserFilter implements UserFilter
{

    private boolean onlySupporter;

    private boolean onlyDispatcher;

    private boolean onlyNamed;

    /**
     * SupporterFilter is created from the value from the filter.
     * If the value is "supporter" or nothing the filter will match only supporters.
     * If the value "dispatcher" the filter will match only dispatcher.
     * If the value "named" the filter will match only named users.
     * In all others cases the filter will match everyone that is not a dispatcher or supporter.
     *
     * @param tagValue value of the filter that was typed.
     */
    public SupporterUserFilter( String tagValue )
    {
        // An empty value selects supporters. A null tagValue throws a NullPointerException.
        this.onlySupporter = tagValue.equalsIgnoreCase( "supporter" ) || tagValue.isEmpty();
        this.onlyDispatcher = tagValue.equalsIgnoreCase( "dispatcher" );
        this.onlyNamed = tagValue.equalsIgnoreCase( "named" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int score( UserAccount userAccount )
    {
        // The checks are suppliers, so only the checks the chosen mode needs are evaluated.
        Supplier<Boolean> isSupporter = () -> {
            // A supporter is a resource member or a holder of DISPATCHER or TICKET_RESOURCES_READ,
            // so every dispatcher is also a supporter.
            return HDUsersAndGroups.isResourceMember( userAccount ) ||
                SystemPermissionChecker.hasAnyPermission( userAccount,
                                                          new Permission[] { HdPermissions.DISPATCHER,
                                                              HdPermissions.TICKET_RESOURCES_READ } );
        };

        Supplier<Boolean> isDispatcher = () -> {
            return SystemPermissionChecker.hasAnyPermission( userAccount, new Permission[] { HdPermissions.DISPATCHER } );
        };

        Supplier<Boolean> isNamedUser = () -> {
            return HDUsersAndGroups.isNamedUser( userAccount );
        };

        if( onlySupporter )
        {
            return isSupporter.get() ? 1 : 0;
        }
        else if( onlyDispatcher )
        {
            return isDispatcher.get() ? 1 : 0;
        }
        else if( onlyNamed )
        {
            return isNamedUser.get() ? 1 : 0;
        }
        else
        {
            // Any unrecognized value selects everyone who is neither a supporter nor a dispatcher.
            return isSupporter.get() || isDispatcher.get() ? 0 : 1;
        }
    }
}
