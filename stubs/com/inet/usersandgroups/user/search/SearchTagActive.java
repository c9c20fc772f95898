// Stand-in for the platform's com.inet.usersandgroups.user.search.SearchTagActive, written from its callers in this tree.
package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * The search tag "active" of the user index: 1 for active accounts, 0 for inactive ones.
 */
public class SearchTagActive extends SearchTag {

    /**
     * Creates the tag.
     */
    public SearchTagActive() {
        super( "active", SearchDataType.Integer, false, 0, "active", false );
    }

    /**
     * @param active whether active
     * @return the indexed value
     */
    public static int valueAsInt( boolean active ) {
        return active ? 1 : 0;
    }

    /**
     * @param active whether active
     * @return the indexed value as text
     */
    public static String valueAsString( boolean active ) {
        return String.valueOf( valueAsInt( active ) );
    }
}
