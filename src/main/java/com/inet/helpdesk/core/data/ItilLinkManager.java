package com.inet.helpdesk.core.data;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Manages the links between tickets in their ITIL order between master and slaves.
 *
 */
public interface ItilLinkManager
{
    /**
     * Registers an {@link ItilLinkChangeListener} that listens for change events regarding the number of ITIL links to
     * tickets.
     *
     * @param listener to register
     * @throws NullPointerException if listener is <code>null</code>
     */
    void registerListener( @Nonnull ItilLinkChangeListener listener );

    /**
     * Removes an {@link ItilLinkChangeListener} from the listener registry.
     *
     * @param listener to unregister
     * @throws NullPointerException if listener is <code>null</code>
     */
    void unregisterListener( @Nonnull ItilLinkChangeListener listener );

    /**
     * Links all tickets in slaveIds to ticket referred to by masterId.
     *
     * @param masterId of master ticket
     * @param slaveIds ids of slave tickets
     * @param disabledAutomation token that identifies automations that should be temporarily disabled, must not be
     *            <code>null</code>, use {@link HDEntry#ITIL_SLAVEID_FIELD} if changes on these tickets are handled in
     *            the {@link Action} that calls this method. To disable all automation use
     *            {@link EntryAutomation#AUTO_ALL}
     * @return the number of affected slave entries, not counting slaves that are already linked to the master
     */
    int linkItilSlavesToItilMaster( int masterId, @Nonnull Set<Integer> slaveIds, @Nonnull String disabledAutomation );

    /**
     * Removes the ITIL order for the given ticket, if it is currently linked to a master ticket. Nothing will happen if
     * the ticket is a master itself, instead removeAllTicketsFrom(ticketId) has to be called and all linked slaves
     * freed first.
     *
     * @param slaveTicket that should not be linked to a master ticket anymore
     * @return the affected master id of the removed link, -1 if the given slave has no master.
     */
    int removeLinkFromItilSlaveToItilMaster( int slaveTicket );

    /**
     * Removes all ITIL slaves from the ticket, setting their ITIL master value to -1. The ITIL master ticket will not
     * be affected and will not be removed.
     *
     * @param masterId whose slaves should be freed
     * @return the result of the removal as an int
     */
    int removeAllLinksToItilMaster( int masterId );

    /**
     * Returns the number of ITIL masters this ticket is linked to (always 1 or 0) or the number of ITIL slaves this
     * ticket is linked to.
     *
     * @param ticketId to return ITIL link count for
     * @return 1 or 0 depending on the existence of an ITIL master, or the number of slaves, depending on whether
     *         ticketId referes to a slave or a master
     */
    int getItilLinkCount( int ticketId );

    /**
     * Returns a set of all tickets linked by ITIL, currently the master ticket.
     *
     * @return a set of all master tickets
     */
    Set<Integer> getItilMastersLinkedToSlaves();

    /**
     * Returns a set of all slave tickets linked by ITIL to the given master ticket.
     *
     * @param masterId ID of the master ticket
     * @return the IDs of all slave tickets
     */
    Set<Integer> getItilSlavesLinkedTo( int masterId );

    /**
     * Object encapsulating the changed ticket ids.
     *
     * @see #getChangedTickets()
     * @see #getCountChangeFor(int)
     */
    class ItilLinkChangeEvent
    {
        /**
         * Stored by reference; the key set returned below is a read-only view of this map, so
         * later changes to the map still show through it.
         */
        private Map<Integer, ItilCountChange> changedItils;

        /**
         * Creates an event from the given ticket ids and their corresponding count change.
         *
         * @param changedItils the ticket ids and their count changes
         */
        public ItilLinkChangeEvent( Map<Integer, ItilCountChange> changedItils )
        {
            this.changedItils = changedItils;
        }

        /**
         * Returns a set which contains the ids of tickets whose number of itil slaves have changed.
         *
         * @return the ticket ids, the returned set is unmodifiable
         */
        public Set<Integer> getChangedTickets()
        {
            // Being a view rather than a copy, the returned set changes if the backing map
            // changes.
            return Collections.unmodifiableSet( changedItils.keySet() );
        }

        /**
         * Returns the count change for the given ticket.
         *
         * @param ticketId the id of the ticket whose change count is requested
         * @return an object which contains the old and new ITIL link count or <code>null</code> if changedTickets does
         *         not contain ticketId
         */
        public ItilCountChange getCountChangeFor( int ticketId )
        {
            // Returns null for a ticket whose count did not change.
            return changedItils.get( ticketId );
        }
    }

    /**
     * Contains the new and old value of a counter.
     *
     * @see ItilLinkChangeEvent#getCountChangeFor(int)
     */
    class ItilCountChange
    {
        private int oldCount;

        private int newCount;

        /**
         * Creates a new object with the given value.
         *
         * @param oldCount old count
         * @param newCount new count
         */
        public ItilCountChange( int oldCount, int newCount )
        {
            // Example: linking two more slaves to a master that had one gives an old count of 1
            // and a new count of 3.
            this.oldCount = oldCount;
            this.newCount = newCount;
        }

        /**
         * Returns the old count value.
         *
         * @return the count value before the change
         */
        public int getOldCount()
        {
            return oldCount;
        }

        /**
         * Returns the new count value.
         *
         * @return the count value after the change
         */
        public int getNewCount()
        {
            return newCount;
        }
    }

    /**
     * Listener for changes in ITIL link counter.
     */
    interface ItilLinkChangeListener
    {
        /**
         * Called if the ITIL link counter of any ticket changes.
         *
         * @param event containing the changed tickets.
         */
        void dataChanged( ItilLinkChangeEvent event );
    }
}
