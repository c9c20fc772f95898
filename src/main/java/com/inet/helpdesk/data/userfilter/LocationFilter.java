package com.inet.helpdesk.data.userfilter;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition.FilterConditionOperator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Filters users by their location.
 */
public class LocationFilter implements UserFilter
{

    private FilterConditionOperator operation;

    private int locationID;

    /**
     * The constructor of the filter needs the information how the filter should work on the location.
     *
     * @param operation the operation how to filter the location.
     * @param filterString the location ID
     */
    public LocationFilter( FilterConditionOperator operation, String filterString )
    {
        // -2 is kept when parsing fails. It can never equal a stored id or the -1 used for users
        // without a location, so isEqual then matches nobody and isNotEqual matches everybody.
        this.locationID = -2;
        this.operation = operation;
        try
        {
            this.locationID = Integer.parseInt( filterString );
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
        Integer idObject = (Integer)userAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
        // Users without a location compare as -1.
        int id = idObject != null ? idObject : -1;
        // Every operator except isNotEqual is treated as equality.
        if( operation == FilterConditionOperator.isNotEqual )
        {
            return locationID == id ? 0 : 1;
        }
        else
        {
            return locationID == id ? 1 : 0;
        }
    }

}
