package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.data.userfilter.UserFilter;
import com.inet.id.GUID;
import com.inet.search.command.FilterTokenMatcher;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.function.Predicate;

/**
 * Convert UserFilter into FilterTokenMatcher.
 */
public abstract class UserFilterTokenMatcher implements FilterTokenMatcher<GUID>
{
    @Override
    public Predicate<GUID> createSearchFilter(String value)
    {
        UserFilter filter = createFilter(value);
        if(filter == null) {
            // Returning null for an invalid value passes the decision about the missing filter on
            // to the caller.
            return null;
        }
        return id -> {
            UserAccount userAccount = UserManager.getRecoveryEnabledInstance().getUserAccount( id );
            // Ids with no existing account never match.
            if (userAccount == null) {
                return false;
            }
            // Only a score above zero counts as a match.
            return filter.score(userAccount) > 0;
        };
    }

    /**
     * Create filter for the given value.
     *
     * @param value search value
     * @return UserFilter or null, if value is invalid
     */
    protected abstract UserFilter createFilter(String value);
}
