/*
 * Search filter over user results, registered under the extension name "dispatcheronly" with a
 * localized label, a fixed priority and the search prefix "supporter:dispatcher ". filterEntries
 * walks the result iterator and removes, in place, every entry that is not a user with a Standard
 * account type. Callers see the reduced result through the same collection the iterator came from.
 */
package com.inet.helpdesk.usersandgroups.ui.filter;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;

/**
 * Filter to search for dispatchers only.
 */
public class DispatcherUserFilter implements UserOrGroupFilter
{
    @Override
    public String getExtensionName()
    {
        return "dispatcheronly";
    }

    @Override
    public int getPriority()
    {
        return 340;
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.filter.dispatcheronly" );
    }

    @Override
    public String getSearchPrefix()
    {
        return "supporter:dispatcher ";
    }

    @Override
    public Type getFilterType()
    {
        return Type.user;
    }

    @Override
    public void filterEntries( Iterator<SearchResultEntry<GUID>> iterator, Type type )
    {
        // One recovery-enabled manager is fetched once and reused for every entry in the loop.
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        while( iterator.hasNext() )
        {
            SearchResultEntry<GUID> entry = iterator.next();

            // When the requested type is not user, every entry is dropped without any account
            // lookup.
            boolean keep = type == Type.user;
            if( keep )
            {
                UserAccount ua = userManager.getUserAccount( entry.getId() );
                // Only the account type decides the outcome. Any entry whose account is not of
                // type Standard is removed.
                keep = ua.getAccountType() == UserAccountType.Standard;
            }
            if( !keep )
            {
                // Removing through the iterator itself is what allows entries to be dropped while
                // the walk is still running.
                iterator.remove();
            }
        }
    }
}
