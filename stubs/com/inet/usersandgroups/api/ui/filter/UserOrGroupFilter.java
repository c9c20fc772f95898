// Stand-in for the platform's com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.filter;

import java.util.Iterator;

import com.inet.id.GUID;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A filter of the users and groups manager's list: removes the search hits that do not pass.
 */
public interface UserOrGroupFilter {

    /**
     * @return the name of the filter
     */
    String getExtensionName();

    /**
     * @return the place of the filter in the list of filters, lower first
     */
    int getPriority();

    /**
     * @return text put in front of the search phrase when the filter is chosen, may be empty
     */
    String getSearchPrefix();

    /**
     * @return the name shown for the filter
     */
    String getDisplayName();

    /**
     * @return whether the filter applies to users or to groups
     */
    Type getFilterType();

    /**
     * @param iterator the hits; those that do not pass are removed through it
     * @param type whether the hits are users or groups
     */
    void filterEntries( Iterator<SearchResultEntry<GUID>> iterator, Type type );

    /**
     * @return true if the filter is offered; true unless overridden
     */
    default boolean isApplicable() {
        return true;
    }
}
