package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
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
            // A numeric value is taken as the group id, e.g. "12".
            Integer.valueOf( value );
            return new UserGroupFilter( UserListFilterCondition.FilterConditionOperator.startsWith, value );
        }
        catch( NumberFormatException exc )
        {
            // Any other value is taken as the group's name; null means no group has this name and
            // no group filter is applied.
            UserGroupVO group = UserGroupVOManager.getInstance().getByDisplayName( value, false );
            return group == null ? null : new UserGroupFilter( UserListFilterCondition.FilterConditionOperator.startsWith, String.valueOf( group.getId() ) );
        }
    }

}
