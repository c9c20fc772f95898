/*
 * Search filter over user results named "supporteronly" with a localized label, priority 320 and
 * the search prefix "supporter:supporter ". filterEntries resolves each result id to a user
 * account and keeps only accounts whose type is Standard. Every other entry, and every entry of a
 * non-user request, is removed through the iterator, so the caller's result collection is reduced
 * in place.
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
 * Filter to search for supporters only.
 */
public class SupporterUserFilter implements UserOrGroupFilter
{
    @Override
    public String getExtensionName()
    {
        return "supporteronly";
    }

    @Override
    public int getPriority()
    {
        return 320;
    }

    @Override
    public String getSearchPrefix()
    {
        return "supporter:supporter ";
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.filter.supporteronly" );
    }

    @Override
    public Type getFilterType()
    {
        return Type.user;
    }

    @Override
    public void filterEntries( Iterator<SearchResultEntry<GUID>> iterator, Type type )
    {
        // The manager is retrieved once before the loop rather than per entry.
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        while( iterator.hasNext() )
        {
            SearchResultEntry<GUID> entry = iterator.next();

            // Only user requests can keep entries; for any other type the loop removes everything.
            boolean keep = type == Type.user;
            if( keep )
            {
                UserAccount ua = userManager.getUserAccount( entry.getId() );
                // The lookup uses the entry's id. The account type alone decides whether the entry
                // is kept.
                keep = ua.getAccountType() == UserAccountType.Standard;
            }
            if( !keep )
            {
                // Removal goes through the iterator so entries can be dropped while the walk
                // continues.
                iterator.remove();
            }
        }
    }
}
