package com.inet.helpdesk.data.userfilter;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Filter for users with a assigned E-Mail address that are in the group resource.
 */
public class ResourceFilter implements UserFilter
{

    /**
     * Constructor for ResourceFilter.
     */
    public ResourceFilter()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int score( UserAccount userAccount )
    {
        // Both conditions are required: resource membership and a non-empty raw e-mail field. The
        // value is not parsed into addresses here, unlike in HasMailFilter.
        if( HDUsersAndGroups.isResourceMember( userAccount ) )
        {
            String emailAddresses = (String)userAccount.getValue( UsersAndGroups.FIELD_EMAIL );
            if( emailAddresses != null && !emailAddresses.isEmpty() )
            {
                return 1;
            }
        }
        return 0;
    }

}
