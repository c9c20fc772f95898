package com.inet.helpdesk.core.ticketview;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ticket list changed and the view needs to update its ui
 */
public class TicketListUpdateEvent
{
    /** offset where elements where removed */
    public final int removeOffset;

    /** number of element that where removed */
    public final int lengthRemoved;

    /** the index of the insert operation */
    public final int insertOffset;

    /** the ticket ids sorted like inserted */
    public final List<Integer> insertTickets;

    /** changed ticket ids that must be update on the client if there are visible */
    public final Set<Integer> changedTickets;

    /** a map of ticket ids that must be reloaded to a changed sort group for the given id */
    public final Map<Integer, String> sortGroupKeys;

    /** the state of the search results */
    public final TicketListState state;

    /** the total count of the tickets */
    public final int totalSearchCount;

    /** if the search result is limit reached or needs to be limited to TicketViewFactory#NODE_LIMIT */
    public final boolean limitExceeded;

    /** the id of the view that user */
    public final String viewId;

    /**
     * Create a new instance
     * 
     * @param removeOffset offset where elements where removed
     * @param lengthRemoved number of element that where removed
     * @param insertOffset the index of the insert operation
     * @param insertTickets the ticket ids sorted like inserted
     * @param changedTickets changed ticket ids that must be update on the client if there are visible
     * @param sortGroupKeys a map of ticket ids that must be reloaded to a changed sort group for the
     *            given id
     * @param state the state of the search results
     * @param totalSearchCount the total count of the tickets
     * @param limitExceeded if the search result is limit reached or needs to be limited to
     *            TicketViewFactory#NODE_LIMIT
     * @param viewId the id of the view that user
     */
    public TicketListUpdateEvent( int removeOffset,
                                  int lengthRemoved,
                                  int insertOffset,
                                  List<Integer> insertTickets,
                                  Set<Integer> changedTickets,
                                  Map<Integer, String> sortGroupKeys,
                                  TicketListState state,
                                  int totalSearchCount,
                                  boolean limitExceeded,
                                  String viewId )
    {
        // Remove offset and length describe the range taken out before the insert is applied at
        // insertOffset.
        this.removeOffset = removeOffset;
        this.lengthRemoved = lengthRemoved;
        this.insertOffset = insertOffset;
        this.insertTickets = insertTickets;
        this.changedTickets = changedTickets;
        this.sortGroupKeys = sortGroupKeys;
        this.state = state;
        // Total count of the search, which may exceed the delivered tickets when limitExceeded is
        // set.
        this.totalSearchCount = totalSearchCount;
        // Set when the result hits or must be cut to NODE_LIMIT, 20000 tickets.
        this.limitExceeded = limitExceeded;
        // Lets listeners ignore events of other views by comparing with getViewID.
        this.viewId = viewId;
    }

}
