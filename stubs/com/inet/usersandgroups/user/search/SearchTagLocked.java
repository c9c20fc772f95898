// Stand-in for the platform's com.inet.usersandgroups.user.search.SearchTagLocked, written from its callers in this tree.
package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * The search tag "locked" of the user index: 1 for accounts with a lock note, else 0.
 */
public class SearchTagLocked extends SearchTag {

    /**
     * Creates the tag.
     */
    public SearchTagLocked() {
        super( "locked", SearchDataType.Integer, false, 0, "locked", false );
    }

    /**
     * @param locked whether locked
     * @return the indexed value
     */
    public static int valueAsInt( boolean locked ) {
        return locked ? 1 : 0;
    }
}
