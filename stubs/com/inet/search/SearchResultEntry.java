// Stand-in for the platform's com.inet.search.SearchResultEntry, written from its callers in this tree.
package com.inet.search;

/**
 * One hit of a search: the id and two lines that tell what matched.
 *
 * @param <ID> the type of the ids
 */
public class SearchResultEntry<ID> {

    private final ID id;

    private final String firstResultLine;

    private final String secondResultLine;

    /**
     * @param id the id of the hit
     * @param firstResultLine the matched value
     * @param secondResultLine where it matched
     */
    public SearchResultEntry( ID id, String firstResultLine, String secondResultLine ) {
        this.id = id;
        this.firstResultLine = firstResultLine;
        this.secondResultLine = secondResultLine;
    }

    /**
     * @return the id of the hit
     */
    public ID getId() {
        return id;
    }

    /**
     * @return the matched value
     */
    public String getFirstResultLine() {
        return firstResultLine;
    }

    /**
     * @return the display name of the tag that matched, with further matched values
     */
    public String getSecondResultLine() {
        return secondResultLine;
    }
}
