package com.inet.helpdesk.ticketmanager.dao;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.ReaStepEmailAddresses;
import com.inet.helpdesk.core.ticketmanager.SlaveInfo;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Everything needed to (efficiently) read database ticket information.
 */
public interface TicketReadDAO
{
    /**
     * CC/BCC-fields in a reaction step are bundled inside a nested object which is serialized as string and
     * saved to a database text field. The "raw object" ( here there exists a model object for it: {@link ReaStepEmailAddresses}
     * does not contain any readable information. They will only be inserted in the resulting object referenced with the VONo.
     */
    List<ReaStepEmailAddresses> getAllReaStepEmailAddresses( int ticketVONo );

    /**
     * Returns all senders of mails relevant for a ticket-dependent view
     * @param ticketNo the ticketNo
     * @return mail records, can be an empty list
     * @throws ServerDataException if the sql statement has bugs
     */
    List<TicketEmailSenderInformation> getSenderInformationForTicket(int ticketNo) throws ServerDataException;

    /**
     * @param ticketID the id of the ticket to search in
     * @param ifNoBundleReturnEmptyList if it should return an empty list when no bundle is associated with this ticket
     * @return A list of the tickets inside this bundle (our ticket), here may be an empty list if no Bundle or {@link TicketVOSingle} of type Master
     */
    List<TicketVOSingle> getTicketsInBundle( int ticketID, boolean ifNoBundleReturnEmptyList );

    List<Integer> getTicketIDsForBundleID( int bundleID );

    TicketVOSingle getTicket( int ticketID );

    List<ReaStepVO> getReaStepsForTicket( int ticketID );
    List<Integer> getReaStepIDsForTicket( int ticketID );
    /**
     * Counts the reaction steps without loading them.
     */
    int getReaStepCountForTicket( int ticketID );

    /**
     * The map is keyed by reaction step ID.
     */
    Map<Integer, ReaStepTextVO> getReaStepTextsForTicket(int ticketID  );

    List<ReaStepTextVO> getReaStepTexts( List<Integer> reastepKeys );

    ReaStepTextVO getReaStepText( int reaStepID );

    /**
     * @param keys map must be sorted for correct results!
     */
    List<TicketVOSingle> getTickets( Collection<Integer> keys );

    List<Integer> getITILSlaves( int masterTicketID );

    /**
     * Loads ticket IDs in batches while iterating, not all at once.
     */
    Iterator<Integer> getTicketIdIterator();

    Iterator<SlaveInfo> getSlaveInfoIterator();

    /**
     * Returns null when no reaction step has this ID.
     */
    @Nullable
    ReaStepVO getReaStep( int reaStepId );

    /**
     * The starting tickets can contain also slaves.
     *
     * @param from the smallest ID that should be reached of a ticket in the resulting TicketBundleList
     * @param to the biggest ID that should be reached of a ticket in the resulting TicketBundleList
     * @return {@link List} of ticket bundles that have at least one slave ticket, but no tickets outside
     *         of the defined range 'from' - 'to'.
     */
    List<Integer> findTicketBundlesInRangeOfTicketIDs(int from, int to );

    /**
     * Creates a List of MasterIDs that have this bundle.<br>
     * IDs are determined by checking the entryDate of the Master Ticket.
     *
     * @param date date on which to search (UnixTimeStamp)
     * @return List of int with the found Master IDs
     */
    List<Integer> findTicketBundlesByDate(long date );

    /**
     * @return a list of tickets that are marked as deleted. The list might be incomplete in case
     * the empty ticket does not have any reaction steps.
     */
    List<Integer> findTicketBundlesMarkedAsDeleted();

    /**
     * This will return an immutable collection of the ticket ids in this resource.
     *
     * @param resourceId
     *          The id of the resource to get the tickets from.
     *
     * @return
     *          Collection of the Ticketids. May be empty but never null.
     */
    TicketReadDAOImpl.TicketsInResource listTicketsInResource( int resourceId );

    /**
     * Returns all tickets with a reference to the given user (master/slave/editor/requester/credit/contact)
     *
     * @param userID - the user to search for
     * @return the list of all tickets with references to the user
     */
    List<Integer> listTicketsWithReferencesToUser( int userID );

    /**
     * Lists the id of all tickets that will be "finished" after workflow and timer task in efficient way.
     *
     * @param nowTimeStamp
     *         the current date
     * @param maximumNr
     *         the maximum number of returned tickets
     * @return a list of tickets that will be finished
     */
    List<Integer> listAutoFinishableTickets( long nowTimeStamp, int maximumNr );
}
