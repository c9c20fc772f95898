package com.inet.helpdesk.core.data;

import javax.annotation.Nullable;

/**
 * Interface for receiving information of a ticket.
 */
public interface TicketAccessInformationsProvider
{
    /**
     * Provides information about the users who are currently opened this ticket.
     *
     * @deprecated not needed anymore, use {@link #getTicketAccessInfo(int)} and it's info instead
     * @param ticketNr is the ID of the ticket to be checked.
     * @return {@link TicketAccessInformations} about the ticket.
     */
    @Deprecated
    TicketAccessInformations getTicketAccessInformations( int ticketNr );

    /**
     * Provides information about the users who are currently have opened this ticket.
     *
     * @param ticketNr is the ID of the ticket to be checked.
     * @return {@link TicketAccessInfo} about the ticket or {@code null} if not available
     */
    TicketAccessInfo getTicketAccessInfo( int ticketNr );

    /**
     * Let a Client leave the specified tickets.
     *
     * @param clientID ClientID of the client who want to leave.
     * @param ticketNrs the numbers of the tickets to leave.
     */
    void leaveTickets( String clientID, int... ticketNrs );

    /**
     * Let a client access a ticket permanently for editing.
     *
     * @param clientID ClientID of the client who want to access.
     * @param ticketNr the number of the ticket to access.
     * @return true if access was successful, false if the ticket is already access by another user
     */
    boolean accessTicketWrite( String clientID, int ticketNr );

    /**
     * Let a client access a ticket permanently for reading only. A client could have only one ticket accessed for
     * editing and more than one ticket for reading.
     *
     * @param clientID ClientID of the client who want to access.
     * @param ticketNr the number of the ticket to access.
     */
    void accessTicketRead( String clientID, int ticketNr );

    /**
     * Let a Client leave all tickets.
     *
     * @param clientID ClientID of the client who want to leave.
     */
    void leaveAllTickets( String clientID );

    /**
     * Remove a listener that receives events if the ticket access has changed.
     * @param listener the listener to remove
     */
    void removeTicketAccessChangedListener( TicketAccessChangedListener listener );

    /**
     * Add a listener to receives events if the ticket access has changed.
     * 
     * @param listener the listener to add
     */
    void addTicketAccessChangedListener( TicketAccessChangedListener listener );

    /**
     * Event that occurs when ticket access information changes.
     */
    public static class TicketAccessChangedEvent
    {
        /**
         * Plain event data, fixed at construction. There are no setters.
         */
        private int ticketId;

        private TicketAccessInfo newAccessInfo;

        /**
         * Creates new event with the new access info and the id of the influenced ticket.
         * 
         * @param ticketId id of the ticket it occurred on
         * @param newAccessInfo new access information or {@code null} if no one is using the ticket anymore
         */
        public TicketAccessChangedEvent( int ticketId, TicketAccessInfo newAccessInfo )
        {
            this.ticketId = ticketId;
            // A null access info means no session uses the ticket anymore, so listeners must
            // handle null.
            this.newAccessInfo = newAccessInfo;
        }

        /**
         * Returns id of the influenced ticket.
         * 
         * @return id of the ticket
         */
        public int getTicketId()
        {
            return ticketId;
        }

        /**
         * Returns new access information of the ticket.
         * 
         * @return {@code TicketAccessInfo} or {@code null} if no one is currently using the ticket
         */
        @Nullable
        public TicketAccessInfo getNewAccessInfo()
        {
            return newAccessInfo;
        }
    }

    /**
     * Interface to use when you want to be informed if ticket access info is changing (not immediateley but later).
     * <p>
     * States in tickets can not be tracked easily from the access provider itself because states change just too fast.
     * <p>
     * For Example:<br>
     * Client opens ticket -> provider informs clients -> States are all lost (read by false, changing by false) But client
     * was still reading. See ClientObjectHolder#ticketAccessChanged(int, TicketAccessInformations) for an example when writing
     * and ticket is left.
     */
    public interface TicketAccessChangedListener
    {
        /**
         * Called when the access information of a ticket changes.
         * 
         * @param ticketAccessChangedEvent itself with infos
         */
        void ticketAccessChanged( TicketAccessChangedEvent ticketAccessChangedEvent );
    }
}
