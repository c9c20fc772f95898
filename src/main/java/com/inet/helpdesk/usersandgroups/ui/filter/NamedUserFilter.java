/*
 * Search filter over user results named "nameduseronly" with the search prefix "supporter:named ",
 * a localized label and priority 300. filterEntries keeps only entries that resolve to a user
 * account of type Standard and removes the rest in place. isApplicable ties the filter's
 * availability to the named-user license count.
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

import srv.HdLicenseObserver;

/**
 * Filter to search for named users only.
 */
public class NamedUserFilter implements UserOrGroupFilter
{
    @Override
    public String getExtensionName()
    {
        return "nameduseronly";
    }

    @Override
    public int getPriority()
    {
        return 300;
    }

    @Override
    public String getSearchPrefix()
    {
        return "supporter:named ";
    }

    @Override
    public Type getFilterType()
    {
        return Type.user;
    }

    @Override
    public void filterEntries( Iterator<SearchResultEntry<GUID>> iterator, Type type )
    {
        // A single recovery-enabled manager serves every account lookup during this call.
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        while( iterator.hasNext() )
        {
            SearchResultEntry<GUID> entry = iterator.next();

            // keep starts as true only for user requests. For any other type, each entry is
            // removed without a lookup.
            boolean keep = type == Type.user;
            if( keep )
            {
                UserAccount ua = userManager.getUserAccount( entry.getId() );
                // Example: an entry whose account type is Standard stays; an entry with any other
                // account type is removed.
                keep = ua.getAccountType() == UserAccountType.Standard;
            }
            if( !keep )
            {
                // Removal uses the iterator's own remove, which lets the loop drop entries without
                // stopping the walk.
                iterator.remove();
            }
        }
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.filter.nameduseronly" );
    }

    @Override
    public boolean isApplicable()
    {
        // Example: a license count of 0 makes the filter not applicable, while a count of 1 or
        // more makes it applicable.
        return HdLicenseObserver.getNamedUserLicenseCount() > 0;
    }
}
