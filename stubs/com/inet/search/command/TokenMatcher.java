// Stand-in for the platform's com.inet.search.command.TokenMatcher, written from its callers in this tree.
package com.inet.search.command;

/**
 * A tag that a user can type in a search (tag:value) without being a column of the index.
 */
public interface TokenMatcher {

    /**
     * @return the key of the tag
     */
    String getTag();

    /**
     * @return the name users type before the colon
     */
    String getDisplayName();
}
