package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.data.userfilter.UserFilter;
import com.inet.helpdesk.data.userfilter.UserGroupFilter;
import com.inet.helpdesk.shared.search.rpc.UserListFilterCondition;

/**
 * Accepts the users group.
 *
 */
public class GroupUFTM extends UserFilterTokenMatcher
{
    @Override
    public String getTag()
    {
        return "group";
    }

    @Override
    public String getDisplayName()
    {
        return "group";
    }

    @Override
    protected UserFilter createFilter(String value)
    {
        try
        {
            // Only numeric values create a filter, although the filter matches with startsWith on
            // the text; for example "12" passes while "abc" yields null.
            Integer.valueOf( value );
            return new UserGroupFilter( UserListFilterCondition.FilterConditionOperator.startsWith, value );
        }
        catch( NumberFormatException exc )
        {
            // Null means the value is invalid and no group filter is applied.
            return null;
        }
    }

}
