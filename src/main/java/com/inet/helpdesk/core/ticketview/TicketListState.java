package com.inet.helpdesk.core.ticketview;

import javax.annotation.Nullable;

/**
 * The state of a list that represents a search result
 */
public class TicketListState
{
    /**
     * Phrase may be null when the list shows no search.
     */
    private String phrase;

    /**
     * Number of entries the client loads at once.
     */
    private int windowSize;

    /**
     * Null means unsorted.
     */
    private String sortedColumn;

    private boolean sortedAscending;

    /**
     * Create a new instance
     * 
     * @param phrase the phrase of the search
     * @param windowSize the window size to use
     * @param sortedColumn the sorted column
     * @param sortedAscending true if the sort order is ascending
     */
    public TicketListState( @Nullable String phrase,
                            int windowSize,
                            @Nullable String sortedColumn,
                            boolean sortedAscending )
    {
        this.phrase = phrase;
        this.windowSize = windowSize;
        this.sortedColumn = sortedColumn;
        this.sortedAscending = sortedAscending;
    }

    /**
     * Get the search phrase
     * 
     * @return the search phrase
     */
    public String getSearchPhrase()
    {
        return phrase;
    }

    /**
     * Get the window size
     * 
     * @return the window size
     */
    public int getWindowSize()
    {
        return windowSize;
    }

    /**
     * Get the sorted column
     * 
     * @return the sorted column
     */
    @Nullable
    public String getSortedColumn()
    {
        return sortedColumn;
    }

    /**
     * Check if sort ascending
     * 
     * @return true if the sort order is ascending
     */
    public boolean isSortedAscending()
    {
        return sortedAscending;
    }

}
