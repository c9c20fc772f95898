package com.inet.helpdesk.core.data;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an container object to give access to the result of a ticket filtering, it contains the read and unread
 * ticket ids of an {@link TicketSelection}
 *
 */
public class FilterTicketsResult
{
    private List<Integer> readTicketIds;

    private List<Integer> unreadTicketIds;

    /**
     * Creates an object from the given list of read and unread ticket ids.
     *
     * @param readTicketIds a list of ids to read tickets, must not be <code>null</code>
     * @param unreadTicketIds a list of ids to unread tickets, must not be <code>null</code>
     * @throws IllegalArgumentException if parameter is <code>null</code> or contains <code>null</code>
     */
    public FilterTicketsResult( List<Integer> readTicketIds, List<Integer> unreadTicketIds )
    {
        // Both lists are checked before any field is assigned, so a rejected argument leaves no
        // half-built object behind.
        throwIfNullOrContainsNull( readTicketIds, "readTicketIds" );
        throwIfNullOrContainsNull( unreadTicketIds, "unreadTicketIds" );

        // The lists are stored without copying, so the caller's later changes show up in the
        // getters and counts.
        this.readTicketIds = readTicketIds;
        this.unreadTicketIds = unreadTicketIds;
    }

    private void throwIfNullOrContainsNull( List<Integer> list, final String name )
    {
        if( list == null )
        {
            throw new IllegalArgumentException( String.format( "list %s must not be null", name ) );
        }
        // Some list implementations throw NullPointerException from contains(null) instead of
        // returning false.
        if( list.contains( null ) )
        {
            throw new IllegalArgumentException( String.format( "list %s must not contain null", name ) );
        }
    }

    /**
     * Returns a list read and unread ticket ids.
     *
     * @return a list of all ids, never <code>null</code>
     */
    public List<Integer> getAllTicketIds()
    {
        // A new list is built on each call, read ids first, then unread, so changing it does not
        // touch this result. Example: read [3,5] and unread [7] give [3,5,7].
        List<Integer> list = new ArrayList<Integer>();
        list.addAll( readTicketIds );
        list.addAll( unreadTicketIds );
        return list;
    }

    /**
     * Returns a list of read ticket ids.
     *
     * @return a list of ids, never <code>null</code>
     */
    public List<Integer> getReadTicketIds()
    {
        return readTicketIds;
    }

    /**
     * Returns a list of unread ticket ids.
     *
     * @return a list of ids, never <code>null</code>
     */
    public List<Integer> getUnreadTicketIds()
    {
        return unreadTicketIds;
    }

    /**
     * Returns the number of read and unread tickets of this filter result.
     *
     * @return number of read tickets + number of unread tickets
     */
    public int getNumberOfAllTickets()
    {
        // An id present in both lists is counted twice, because the lists are never checked
        // against each other.
        return getNumberOfReadTickets() + getNumberOfUnreadTickets();
    }

    /**
     * Returns the number of read tickets of this filter result.
     *
     * @return number of read tickets
     */
    public int getNumberOfReadTickets()
    {
        return readTicketIds.size();
    }

    /**
     * Returns the number of unread tickets of this filter result.
     *
     * @return number of unread tickets
     */
    public int getNumberOfUnreadTickets()
    {
        return unreadTicketIds.size();
    }
}
