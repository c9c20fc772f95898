// Stand-in for the platform's com.inet.search.command.SearchID, written from its callers in this tree.
package com.inet.search.command;

/**
 * Names a running search so that it can be cancelled; a new search with the same id cancels the older one.
 */
public class SearchID {

    private final Object id;

    /**
     * @param id what names the search (compared by equals)
     */
    public SearchID( Object id ) {
        this.id = id;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof SearchID && id.equals( ((SearchID)obj).id );
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf( id );
    }
}
