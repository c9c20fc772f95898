/*
 * Filters user search results down to users outside the supporter set, which is the users holding
 * the dispatcher or ticket resource read permission, with resource group members included.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.id.GUID;
import com.inet.search.command.FilterTokenMatcher;

import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Matches &quot;enduser&quot;.
 *
 */
public class EnduserFilterTokenMatcher implements FilterTokenMatcher<GUID>
{
    @Override
    public String getTag()
    {
        return "enduser";
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return "enduser";
    }

    @Override
    public @Nonnull Predicate<GUID> createSearchFilter(String value)
    {
        Set<GUID> supporter = SupporterUserConditionTokenMatcher.getUsersWithPermissions( true, HdPermissions.DISPATCHER, HdPermissions.TICKET_RESOURCES_READ );
        // A null set, returned when all users hold one of these permissions or system permissions
        // are disabled, makes the predicate reject every id.
        return id -> supporter != null && !supporter.contains( id );
    }

}
