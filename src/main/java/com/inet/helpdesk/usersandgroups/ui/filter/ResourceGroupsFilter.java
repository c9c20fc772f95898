/*
 * Search filter over group results named "resourcesonly" with an empty search prefix and priority
 * 500. filterEntries keeps a group only when its type equals HDUsersAndGroups.RESOURCE and it is
 * active, and removes every other entry in place through the iterator. A request for any type
 * other than group removes all entries.
 */
package com.inet.helpdesk.usersandgroups.ui.filter;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;

import java.util.Iterator;

/**
 * Select only entries that are an active resource group.
 */
public class ResourceGroupsFilter implements UserOrGroupFilter
{

    @Override
    public String getExtensionName()
    {
        return "resourcesonly";
    }

    @Override
    public int getPriority()
    {
        return 500;
    }

    @Override
    public String getSearchPrefix()
    {
        // The empty prefix means this filter adds no text to the search query.
        return "";
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.filter.resourcesonly" );
    }

    @Override
    public Type getFilterType()
    {
        return Type.group;
    }

    @Override
    public void filterEntries( Iterator<SearchResultEntry<GUID>> iterator, Type type )
    {
        // The recovery-enabled group manager is fetched once and used for every group lookup in
        // the loop.
        UserGroupManager ugm = UserGroupManager.getRecoveryEnabledInstance();

        while( iterator.hasNext() )
        {
            SearchResultEntry<GUID> entry = iterator.next();

            // For a non-group request type the check is skipped and control falls through to the
            // removal, so every entry goes.
            if( type == Type.group )
            {
                UserGroupInfo group = ugm.getGroup( entry.getId() );
                // Both conditions must hold. An inactive resource group is removed, and so is an
                // active group of any other type.
                if( HDUsersAndGroups.RESOURCE.equals( group.getType() ) && group.isActive() )
                {
                    // continue skips the removal below, which is the only way an entry stays.
                    continue;
                }
            }
            // Reached for every entry not kept above; the removal goes through the iterator so the
            // caller's collection shrinks in place.
            iterator.remove();
        }
    }
}
