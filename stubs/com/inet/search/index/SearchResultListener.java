// Stand-in for the platform's com.inet.search.index.SearchResultListener, written from its callers in this tree.
package com.inet.search.index;

import com.inet.search.command.SearchCommand;

/**
 * Told by an {@link IndexSearchEngine} when a change of its data may change the result of a search.
 *
 * @param <ID> the type of the ids
 */
public abstract class SearchResultListener<ID> {

    private final SearchCommand command;

    /**
     * @param command the search whose result is watched
     */
    public SearchResultListener( SearchCommand command ) {
        this.command = command;
    }

    /**
     * @return the search whose result is watched
     */
    public SearchCommand getCommand() {
        return command;
    }

    /**
     * Called when an added, changed or removed entry matches the search before or after the change.
     */
    protected abstract void onPossibleChange();
}
