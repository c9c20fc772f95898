package com.inet.helpdesk.core.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.id.GUID;
import com.inet.search.index.IndexerStatus;

import java.util.ArrayList;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Connector api for maintenance tasks
 */
public interface MaintenanceConnector
{

    /**
     * Method that triggers the indexer
     */
    public void triggerIndexer();

    /**
     * {@code @docpublic}
     * 
     * This method returns the idxer status
     * 
     * @return the current status information of the indexer.
     */
    IndexerStatus getIndexerStatus();

    /**
     * Finds tickets that are marked as deleted
     * 
     * @return tickets that are marked as deleted
     * @throws ServerDataException thrown in order to stop execution in case of any problems
     */
    TicketsToDelete findAllTicketsMarkedAsDeleted() throws ServerDataException;

    /**
     * Deletes tickets that are marked as deleted.
     * 
     * @throws ServerDataException thrown in order to stop execution in case of any problems
     */
    void deleteAllTicketsMarkedAsDeleted() throws ServerDataException;

    /**
     * Finds tickets for the specified date
     * 
     * @param date tickets being closed before this date are selected for deletion
     * @return tickets closed before the specified date
     * @throws ServerDataException thrown in order to stop execution in case of any problems
     */
    TicketsToDelete findTicketsByDate( Date date ) throws ServerDataException;

    /**
     * Deletes tickets closed before the specified date
     * 
     * @param date tickets being closed before this date are deleted
     * @throws ServerDataException thrown in order to stop execution in case of any problems
     */
    void deleteTicketsByDate( Date date ) throws ServerDataException;

    /**
     * Finds tickets that are in the specified range
     * 
     * @param ticketIdFrom The lower id of the ticket range (id >= ticketIdFrom). If it is negative or equals 0, the
     *            lower borderline of the ticket range is considered to be 1
     * @param ticketIdTo The higher id of the ticket range (id <= ticketIdTo). If it is negative or equals 0, the higher
     *            borderline of the ticket range is considered to be Integer.MAX_VALUE
     * @return tickets in the ticket range
     * @throws ServerDataException thrown in order to stop execution in case of any problems
     */
    TicketsToDelete findTicketsById( int ticketIdFrom, int ticketIdTo ) throws ServerDataException;

    /**
     * Deletes the specified tickets
     * 
     * @param ticketIdFrom The lower id of the ticket range (id >= ticketIdFrom). If it is negative or equals 0, the
     *            lower borderline of the ticket range is considered to be 1
     * @param ticketIdTo The higher id of the ticket range (id <= ticketIdTo). If it is negative or equals 0, the higher
     *            borderline of the ticket range is considered to be Integer.MAX_VALUE
     * @throws ServerDataException thrown in order to stop execution in case of any problems
     */
    void deleteTicketsById( int ticketIdFrom, int ticketIdTo ) throws ServerDataException;

    /**
     * Finds unrelated users (not related to a user account, therefore users and user accounts are unlinked)
     * 
     * @return unrelated users
     * @throws ServerDataException thrown in order to stop execution in case of any problems
     */
    EntriesToDelete<UnrelatedUser> findUnrelatedUsers() throws ServerDataException;

    /**
     * Deletes unrelated users (not related to a user account, therefore users and user accounts are unlinked)
     * 
     * @throws ServerDataException thrown in order to stop execution in case of any problems
     */
    void deleteUnrelatedUsers() throws ServerDataException;

    /**
     * Finds unrelated users (not related to a user account, therefore users and user accounts are unlinked) that match
     * the entered filter
     * 
     * @param filter used to filter users whose name, first name or surname contain the entered filter, each
     *            non-case-sensitive
     * @return unrelated users matching the filter
     * @throws ServerDataException thrown in order to stop execution in case of any problems
     */
    EntriesToDelete<UnrelatedUser> findUnrelatedUsers( String filter ) throws ServerDataException;

    /**
     * Deletes unrelated users (not related to a user account, therefore users and user accounts are unlinked) that
     * match the entered filter
     * 
     * @param filter used to filter users whose name, first name or surname contain the entered filter, each
     *            non-case-sensitive
     * @throws ServerDataException thrown in order to stop execution in case of any problems
     */
    void deleteUnrelatedUsers( String filter ) throws ServerDataException;

    /**
     * Finds unrelated locations
     * 
     * @return unrelated locations
     * @throws ServerDataException thrown in order to stop execution in case of any problems
     */
    EntriesToDelete<Entry> findUnrelatedLocations() throws ServerDataException;

    /**
     * Deletes the specified locations
     *
     * @param Ids of the locations to be deleted
     * @throws ServerDataException thrown in order to stop execution in case of any problems
     */
    void deleteUnrelatedLocations( ArrayList<String> Ids ) throws ServerDataException;

    /**
     * Object, responsible to collect information about the tickets to delete
     */
    public class TicketsToDelete
    {
        /**
         * Field initializers are overwritten by the only constructor, which always sets all three
         * values.
         */
        private int foundTicketsCount = 0;

        private int foundBundledTicketsCount = 0;

        /**
         * May end up null if the constructor is given null.
         */
        private ArrayList<Ticket> exemplaryTickets = new ArrayList<Ticket>();

        /**
         * Constructor of {@link TicketsToDelete}
         * 
         * @param foundTicketsCount number of tickets found
         * @param foundBundledTicketsCount number of bundle tickets found
         * @param exemplaryTickets list of exemplary tickets
         */
        public TicketsToDelete( int foundTicketsCount,
                                int foundBundledTicketsCount,
                                ArrayList<Ticket> exemplaryTickets )
        {
            this.foundTicketsCount = foundTicketsCount;
            this.foundBundledTicketsCount = foundBundledTicketsCount;
            // The caller's list is stored as given, without a copy.
            this.exemplaryTickets = exemplaryTickets;
        }

        /**
         * {@code @docpublic}
         * 
         * Retrieves the number of found tickets
         * 
         * @return number of found tickets
         */
        public int getFoundTicketsCount()
        {
            // Counts every match, while the exemplary list holds only a small sample of them.
            return foundTicketsCount;
        }

        /**
         * {@code @docpublic}
         *
         * Retrieves the number of found bundle tickets
         *
         * @return number of found bundle tickets
         */
        public int getFoundBundledTicketsCount()
        {
            // Reported separately from the plain ticket count.
            return foundBundledTicketsCount;
        }

        /**
         * {@code @docpublic}
         * 
         * Retrieves a small list of exemplary tickets that are going to be deleted
         * 
         * @return list of exemplary tickets
         */
        public ArrayList<Ticket> getExemplaryTickets()
        {
            return exemplaryTickets;
        }

    }

    /**
     * Object, responsible to collect information about the entries to delete
     * 
     * @param <JSONIZABLE> the type of entry that was found. May be a Json serializable type
     */
    public class EntriesToDelete<JSONIZABLE>
    {
        private int foundEntriesCount = 0;

        /**
         * Stays false when the two-argument constructor is used.
         */
        private boolean foundMore;

        private ArrayList<JSONIZABLE> exemplaryEntries = new ArrayList<JSONIZABLE>();

        /**
         * Constructor of {@link EntriesToDelete}
         * 
         * @param foundEntriesCount number of entries found
         * @param exemplaryEntries list of exemplary entries
         */
        public EntriesToDelete( int foundEntriesCount, ArrayList<JSONIZABLE> exemplaryEntries )
        {
            // The caller's list is stored as is.
            this.foundEntriesCount = foundEntriesCount;
            this.exemplaryEntries = exemplaryEntries;
        }

        /**
         * Constructor of {@link EntriesToDelete}
         * 
         * @param foundEntriesCount number of entries to be found
         * @param foundMore <code>true</code> if more entries exists, <code>false</code> otherwise
         * @param exemplaryEntries list of exemplary entries to be found
         */
        public EntriesToDelete( int foundEntriesCount, boolean foundMore, ArrayList<JSONIZABLE> exemplaryEntries )
        {
            this.foundEntriesCount = foundEntriesCount;
            this.foundMore = foundMore;
            this.exemplaryEntries = exemplaryEntries;
        }

        /**
         * Retrieves the number of found entries
         * 
         * @return number of found entries
         */
        public int getFoundEntriesCount()
        {
            // The full number of matches, which can exceed the size of the exemplary list.
            return foundEntriesCount;
        }

        /**
         * Retrieves a small list of exemplary entries that are going to be deleted
         * 
         * @return list of exemplary entries
         */
        public ArrayList<JSONIZABLE> getExemplaryEntries()
        {
            return exemplaryEntries;
        }

        /**
         * Returns information about whether the list of entries that has been found is limited
         * 
         * @return <code>true</code> if more entries exists, <code>false</code> otherwise
         */
        public boolean isFoundMore()
        {
            // True means the exemplary list is a cut-down subset of what was found.
            return foundMore;
        }
    }

    /**
     * Representation of unrelated users, containing information about the linked users and user accounts.
     */
    @JsonData
    public static class UnrelatedUser extends User
    {
        private GUID userAccountID;

        /**
         * A private no-argument constructor for deserialization; it leaves userAccountID null.
         */
        private UnrelatedUser()
        {
            // default ctor for deserialization
        }

        /**
         * Create a new UnrelatedUser object related to the given UserAccount
         * 
         * @param userAccountID the GUID of the user account this user is linked to
         */
        public UnrelatedUser( @Nonnull GUID userAccountID )
        {
            // userAccountID is non-null for objects built through this constructor.
            super();
            this.userAccountID = userAccountID;
        }

        /**
         * Returns the GUID of the user account linked to the current user
         * 
         * @return the GUID of the user account linked to the current user
         */
        public GUID getUserAccountID()
        {
            return userAccountID;
        }
    }

}
