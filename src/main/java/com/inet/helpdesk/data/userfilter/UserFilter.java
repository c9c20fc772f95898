package com.inet.helpdesk.data.userfilter;

import com.inet.search.SearchFilter;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * All user search filter must implement this interface.
 */
public interface UserFilter extends SearchFilter<UserAccount>
{
    /**
     * {@inheritDoc}
     */
    @Override
    public int score( UserAccount userAccount );
}
