/*
 * Search filter over user results, known as "enduseronly" with a localized label, priority 380 and
 * the search prefix "enduser: ". filterEntries removes, in place, each entry that is either
 * requested for a non-user type or belongs to an account whose type is not Standard. The surviving
 * entries stay in the caller's result collection.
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
 * Filter to just search for end-users.
 *
 */
public class EndUserFilter implements UserOrGroupFilter
{
    @Override
    public String getExtensionName()
    {
        return "enduseronly";
    }

    @Override
    public int getPriority()
    {
        return 380;
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.filter.enduseronly" );
    }

    @Override
    public String getSearchPrefix()
    {
        return "enduser: ";
    }

    @Override
    public Type getFilterType()
    {
        return Type.user;
    }

    @Override
    public void filterEntries( Iterator<SearchResultEntry<GUID>> iterator, Type type )
    {
        // The recovery-enabled user manager is obtained once per call and shared by all lookups in
        // the loop.
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        while( iterator.hasNext() )
        {
            SearchResultEntry<GUID> entry = iterator.next();

            // A non-user request type empties the result, because keep is false for every entry.
            boolean keep = type == Type.user;
            if( keep )
            {
                UserAccount ua = userManager.getUserAccount( entry.getId() );
                // The account is looked up by the entry's id. Only the account type is compared,
                // with no other property of the user checked.
                keep = UserAccountType.Standard == ua.getAccountType();
            }
            if( !keep )
            {
                // Entries are removed through the iterator, so the caller's collection shrinks
                // during the walk.
                iterator.remove();
            }
        }
    }
}
