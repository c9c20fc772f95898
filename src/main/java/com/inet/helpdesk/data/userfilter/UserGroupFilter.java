package com.inet.helpdesk.data.userfilter;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition.FilterConditionOperator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.HashSet;

/**
 * Filter the groups of the user by the given filter.
 */
public class UserGroupFilter implements UserFilter
{

    private FilterConditionOperator operation;

    private HashSet<Integer> groupIDs =
        new HashSet<Integer>();

    /**
     * The constructor of the filter needs the information how the filter should work on the groups.
     *
     * @param operation the operation how to filter the groups.
     * @param filterString list of group IDs separated by a ','
     */
    public UserGroupFilter( FilterConditionOperator operation, String filterString )
    {
        this.operation = operation;
        try
        {
            // Any unparsable part discards the rest of the list; ids parsed before it are kept.
            // Leading or trailing spaces around ids also fail to parse. A null string throws.
            if( filterString.indexOf( ',' ) == -1 )
            {
                groupIDs.add( Integer.valueOf( filterString ) );
            }
            else
            {
                String[] split = filterString.split( "," );
                for( String f : split )
                {
                    groupIDs.add( Integer.valueOf( f ) );
                }
            }
        }
        catch( NumberFormatException e )
        {
            HDLogger.debug( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int score( UserAccount userAccount )
    {
        Integer userGroupObject = (Integer)userAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
        if( userGroupObject == null )
        {
            // Users without a group compare as -2, which no parsed group id can be expected to
            // equal.
            userGroupObject = -2;
        }
        if( groupIDs.contains( userGroupObject ) )
        {
            // startsWith means "is in one of the groups"; every other operator is treated as "is
            // not in any of them".
            return operation == FilterConditionOperator.startsWith ? 1 : 0;
        }
        else
        {
            return operation == FilterConditionOperator.startsWith ? 0 : 1;
        }
    }

}
