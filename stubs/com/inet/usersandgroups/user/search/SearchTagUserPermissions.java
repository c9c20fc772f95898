// Stand-in for the platform's com.inet.usersandgroups.user.search.SearchTagUserPermissions, written from its callers in this tree.
package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * The search tag "permissions" of the user index: the keys of the account's own permissions.
 */
public class SearchTagUserPermissions extends SearchTag {

    /**
     * Set to true on a thread to leave this tag out of the free text searches of that thread.
     */
    public static final ThreadLocal<Boolean> DO_NOT_INCLUDE_IN_TEXT_SEARCH = ThreadLocal.withInitial( () -> Boolean.FALSE );

    /**
     * Creates the tag.
     */
    public SearchTagUserPermissions() {
        super( "permissions", SearchDataType.String, false, 0, "permissions", true );
    }

    @Override
    public boolean isTextSearch() {
        return !Boolean.TRUE.equals( DO_NOT_INCLUDE_IN_TEXT_SEARCH.get() );
    }
}
