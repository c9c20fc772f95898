package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.SenderInformation;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * Interface for the TicketDataConnector that is used to decouple the ServerDataProvider part
 */
public interface TicketDataConnector
{

    /**
     * A value used in functions that expects an ID and if there isn't an existing ticket. Note: For the creation of a
     * new ticket use the extra function.
     */
    static final int EMPTY_TICKET = -1;

    /**
     * Get the ticket ids for the given group parameter synchronously.
     * 
     * @param context ContextType of the context to get the tickets for
     * @param param the group parameter
     * @param sorting the sorting
     * @param sessionID session ID to determine tickets the user could see (e.g. filter by setting and assigned
     *            resources)
     * @param columnWidths the width of the columns
     * @param includeArchive if false exclude archived tickets
     * @return the ticket ids
     * @throws ServerDataException on SQL problems
     */
    ArrayList<Ticket> getTicketsSync( ContextType context, GroupingParameter param, Sorting sorting, int sessionID,
                                      Map<Integer, Integer> columnWidths, boolean includeArchive )
        throws ServerDataException;

    /**
     * returns the number and version UID of the loaded tickets
     * 
     * @param param the group parameter
     * @param includeArchive Should be include deleted tickets (aka archived tickets)
     * @param includeCount Should be include ticket number not only the version id
     * @param sessionID session ID to determine tickets the user could see (e.g. filter by setting and assigned
     *            resources)
     * @return the aktual version and count of the loaded tickets
     * @throws ServerDataException
     */
    GroupVersionID getGroupVersion( GroupingParameter param, boolean includeArchive, boolean includeCount,
                                    int sessionID )
        throws ServerDataException;

    /**
     * Get the ticket ids for the dispatcher synchronously.
     * 
     * @param context ContextType of the context to get the tickets for
     * @param param the group parameter
     * @param sorting the sorting
     * @param restrictedDispatcherId the id of the requested dispatcher
     * @param columnWidths the width of the columns
     * @param currentSessionID the id of the current session, as it might differ of the fetched session/dispatcher
     * @return the ticket ids
     * @throws ServerDataException
     */
    ArrayList<Ticket> getDispatcherTicketsSync( ContextType context, GroupingParameter param, Sorting sorting,
                                                int restrictedDispatcherId, Map<Integer, Integer> columnWidths,
                                                int currentSessionID )
        throws ServerDataException;

    /**
     * Run a search query with the given parameters and return the search handle
     * 
     * @param mode Defines the fields to be searched for text in
     * @param compInstID CompInstID to search for ticket with that computer instance
     * @param searchText given text to searched for
     * @param inTitle Should search in title
     * @param inAssignment Should search in assignment
     * @param inRealization Should search in realisation
     * @param inField1 Should search in general text field 1
     * @param inField2 Should search in general text field 2
     * @param inField3 Should search in general text field 3
     * @param editor the editor to get the selected views for or {@code null} if not available
     * @param pri Check for that Prio value if smaller than 0 it will be ignored
     * @param email Check for that value in the resource responsible if smaller than 0 it will be ignored
     * @param datumVon A date representing the beginning of a period of time for the ticket field Aufnahmedatum
     * @param datumBis A date representing the end of a period of time for the ticket field Aufnahmedatum
     * @param createdByUsers Shows only Tickets by these users on which search should be restricted. Empty string or
     *            null if no restriction should be done.
     * @return A search handle for the search
     * @throws ServerDataException if the search could not be started
     */
    int executeSearch( int mode, int compInstID, String searchText, boolean inTitle, boolean inAssignment,
                       boolean inRealization, boolean inField1, boolean inField2, boolean inField3, UserAccount editor,
                       int pri, int email, Date datumVon, Date datumBis, int[] createdByUsers )
        throws ServerDataException;

    /**
     * Get the ticket ids for the given search handle synchronously.
     * 
     * @param context ContextType of the context to get the tickets for
     * @param user the {@link UserAccount user}
     * @param sessionID session ID to determine tickets the user could see (e.g. filter by setting and assigned
     *            resources)
     * @param handle the search handle
     * @param maxHits the maximum number of result ids
     * @param sorting the sorting
     * @param columnWidths the width of the columns
     * @param sortisSortFirst true if the sorting should be used
     * @param handledTickets list to receive ticket ids that are already received
     * @return the ticket ids
     * @throws ServerDataException
     */
    SearchResultInfo getSearchedTicketsSync( ContextType context, UserAccount user, int sessionID, int[] handle,
                                             int maxHits, Sorting sorting, Map<Integer, Integer> columnWidths,
                                             int sortisSortFirst, List<Integer> handledTickets )
        throws ServerDataException;

    /**
     * Gets the REA steps of a ticket
     * 
     * @param context ContextType of the context to get the rea steps for
     * @param ticketNr ID of the tickets
     * @return the REA steps as List
     * @throws ServerDataException
     */
    public List<ReaStep> getReaSteps( ContextType context, int ticketNr ) throws ServerDataException;

    /**
     * Allows a dispatcher (within {@code RqDispatcherManagement}) or swing client to log into a problem ticket
     *
     * @param ticketID ID of the problem ticket
     * @param sessionID sessionID of the logging in user
     * @throws ServerDataException
     */
    void logIntoTicket( int ticketID, int sessionID ) throws ServerDataException;

    /**
     * Let a ticket be logged out (used e.g. by {@code RqDispatcherManagement})
     *
     * @param ticketID ID of the problem ticket
     * @param sessionIDs sessionIDs that should be logged out
     * @throws ServerDataException
     */
    void logOutFromTicket( int ticketID, int... sessionIDs ) throws ServerDataException;

    /**
     * Gets all the dispatcher who are logged into a ticket. Formatting: <b>Fullname (username)</b>
     *
     * @param ticketID Problem ticket ID
     * @return ArrayList<UserAccount> all the dispatcher who are logged into the ticket.
     */
    ArrayList<UserAccount> getUsersInTicket( int ticketID );

    /**
     * Generates a {@link Ticket} object from ticket data in the internal database
     * 
     * @param context ContextType of the context to get the ticket for
     * @param nr ID of the ticket
     * @param includeTexts includes all textual ticket information and does not generate a stump
     * @return the ticket
     * @throws ServerDataException
     */
    Ticket getTicket( ContextType context, int nr, TicketText includeTexts )
        throws ServerDataException;

    /**
     * A simple way for the dispatcher to Update ticket status
     * 
     * @param ticketNr the aktual TicketNr
     * @param userID id of the aktive Possesser
     * @param newStatus the new Status to change to
     * @param writeReaMail Write mail to supporter?
     * @throws ServerDataException
     */
    void changeTicketStatus( int ticketNr, int userID, int newStatus, MailNotification writeReaMail )
        throws ServerDataException;

    /**
     * The ticket should be escalated.
     * 
     * @param ticketNr the aktual ID
     * @param userId currently logged in user
     * @throws ServerDataException
     */
    void escalateTicket( int ticketNr, int userId ) throws ServerDataException;

    /**
     * Gets the full text of a REA step as HTML from the database
     * 
     * @param stepNr ID of the step
     * @return the steps content
     * @throws ServerDataException
     */
    String getReaStepContent( int stepNr ) throws ServerDataException;

    /**
     * Gets the {@link TicketPermissionsInfo} object for itil problems or supporter tickets, e.g. possibleActions
     * 
     * @param ticket the current Ticket
     * @param ticketReceiver for ITIL problems only
     * @param context ContextType of the context to get the permission info for
     * @return the TicketPermissionsInfo object for ITIL problems or supporter tickets
     * @throws ServerDataException
     */
    TicketPermissionsInfo getTicketPermissionsInfo( Ticket ticket, int ticketReceiver, ContextType context )
        throws ServerDataException;

    /**
     * Get the actions of a ticket
     * 
     * @param ticket the ticket
     * @param onlyVisibleForResource true to get also invisible actions
     * @return the action list
     * @throws ServerDataException
     */
    ArrayList<Action> getTicketActions( Ticket ticket, boolean onlyVisibleForResource )
        throws ServerDataException;

    /**
     * For ticket extension that can create an answer [UK] Method that should be implemented as some kind of interface
     * by any HDTicketExtension. It is used from the ticket extension that should create an step/answer from another
     * ticket like a mail of a ticket. This means it executes the action connected to the ticket extension and fills in
     * the Text-text (Text for the ticket) in the correct manner. As all in the clientside you should avoid from having
     * Server-Object at the client side and use only Strings and primitive Java objects as else some Class Version
     * Errors can occur.
     * 
     * @param context ContextType of the context to create the step in
     * @param dispatcherReaStepId the ID of the last Dispatcher REA step
     * @param action the corresponding action itself
     * @param reaTime The Time which was needed for this step [min].
     * @param text initial text infire in the text field of the action
     * @param writeMailToDispatcher true if the dispatcher should receive a mail
     * @param senderAddress the sender address
     * @param extensionPack the complete needed data pack from all registered ticket extension
     * @return The rea step number if the redirection was successful, -1 otherwise
     * @throws ServerDataException
     */
    public int createStepByApplyingAction( ContextType context, int dispatcherReaStepId, Action action, int reaTime,
                                           Date reaExtensionPriorization, String text, boolean writeMailToDispatcher,
                                           String senderAddress, BiConsumer<Ticket, Integer> extensionPack )
        throws ServerDataException;

    /**
     * Prepare the Answer to a ticket/step
     * 
     * @param ticketNr the aktual TicketNr
     * @param text The ensured text
     * @param sender mail address of the sender
     * @param to mail address of the reciever
     * @param cc mail address cc
     * @param bcc mail address bcc, they will be ignored in case of !editor parameter
     * @param isEditor is the answer written by an Editor? If set to true, 'bcc' won't ignored!
     * @param senderID id of the aktive Possesser
     * @param newStatus the new Status to change to
     * @param args the complete needed data pack from all registered ticket extension
     * @throws ServerDataException
     */
    void applyAnswer( int ticketNr, String text, String sender, String to, String cc, String bcc, boolean isEditor,
                      int senderID, int newStatus, ExtensionArguments args )
        throws ServerDataException;

    /**
     * Returns a list of receivers of the given ticket (possibly limited to receivers of a specific type)
     *
     * @param ticket The current Ticket
     * @param encRt The type of the receivers to be returned
     * @param supportersOnly Filter non supporter
     * @return the list of receivers
     * @throws ServerDataException
     */
    ArrayList<User> getReceivers( Ticket ticket, RECEIVERTYP encRt, boolean supportersOnly )
        throws ServerDataException;

    /**
     * Returns all values needed for the sender information of the steps of a ticket
     *
     * @param ticket The ticket to get the information for
     * @return the sender information
     * @throws ServerDataException
     */
    public SenderInformation getSenderInformation( Ticket ticket ) throws ServerDataException;

    /**
     * The method will get the signature for a answer.
     * 
     * @param ticket the value for the placeholders in the signature
     * @param supporterWithMail Should the signature contains the supporter mail address?
     * @param locale Needed for Grammatik at the client side (like "sehr geehrter Herr") (can not be read at server side
     *            as client chooses the language)
     * @return The text contains the signature for a Answer
     * @throws ServerDataException
     */
    public String getAnswerSignature( Ticket ticket, boolean supporterWithMail, Locale locale )
        throws ServerDataException;

    /**
     * Generates a new Helpdeskticket (without attached action) from field values and returns its newly generated ticket
     * number (Auftragsnummer)
     *
     * @param context ContextType of the context to create the ticket in
     * @param user the {@link UserAccount receiver / data owner of the ticket}
     * @param supportedByUserId if the ticket should be supported by a given user (itil)
     * @param values filled values of the ticket
     * @param attachedFiles attached files as file names, URLs or serialized attachments see
     *            {@link TicketUtil#createSerializedAttachment(java.nio.file.Path, boolean, String, int)}
     * @param sendMail Should the receiver receive a new ticket mail
     * @param args the complete needed data pack from all registered ticket extension
     * @return The Ticket of the creation (will be worked on the client side)
     * @throws ServerDataException
     */
    @Deprecated
    public Ticket createNewTicket( ContextType context, UserAccount user, int supportedByUserId,
                                   HashMap<String, String> values,
                                   ArrayList<String> attachedFiles, boolean sendMail,
                                   @Nullable ExtensionArguments args )
        throws ServerDataException;

    /**
     * Generates a new Helpdeskticket (without attached action) from field values and returns its newly generated ticket
     * number (Auftragsnummer)
     *
     * @param context ContextType of the context to create the ticket in
     * @param editorAccount the user account which created the ticket
     * @param ticketOwnerAccount the {@link UserAccount receiver / data owner of the ticket}
     * @param values filled values of the ticket
     * @param attachedFiles attached files as file names, URLs or serialized attachments see
     *            {@link TicketUtil#createSerializedAttachment(java.nio.file.Path, boolean, String, int)}
     * @param sendMail Should the receiver receive a new ticket mail
     * @param args the complete needed data pack from all registered ticket extension
     * @return The Ticket of the creation (will be worked on the client side)
     * @throws ServerDataException
     */
    public Ticket createNewTicket( ContextType context, UserAccount editorAccount, UserAccount ticketOwnerAccount,
                                   HashMap<String, String> values, ArrayList<String> attachedFiles, boolean sendMail,
                                   @Nullable ExtensionArguments args )
        throws ServerDataException;

    /**
     * Writes the changed ticket values into DB
     * 
     * @param ticketNr the aktual TicketNr
     * @param changedValues the HashMap of FieldNames and changed values (String -> entry in DB, ViewString -> entry in
     *            View)
     * @param supporterId id of the changing supporter
     * @param attachedFiles attached files
     * @param updateReaTime true update reaTime counter by 1
     * @throws ServerDataException
     */
    public void editTicket( int ticketNr, HashMap<String, String> changedValues, int supporterId,
                            ArrayList<String> attachedFiles, boolean updateReaTime )
        throws ServerDataException;

    /**
     * Update Rea-Step content.<br>
     * All existing content will be replaced!
     * 
     * @param ticketNr the aktual TicketNr
     * @param reaStepnr number of step to change
     * @param newContent new HTML content
     * @throws ServerDataException
     */
    public void updateReaStepContent( int ticketNr, int reaStepnr, String newContent )
        throws ServerDataException;

    /**
     * Interface for an extension that adds some attachments to a rea step.
     * 
     */
    public interface AttachmentsProvider
    {
        /**
         * Called to create a collection of attachments in the given or the current ticket.
         * 
         * @param ticketID the ticket ID to write the attachments to or 0, if the method should return the attachments
         * @return two dimensional String array that contains fileid[i][0] and filename[i][1] or null, if still no
         *         storage provided
         * @throws ServerDataException
         */
        String[][] createAttachmentsForStep( int ticketID ) throws ServerDataException;
    }

    /**
     * Extra definition if a new ticket has to be created or an existing ticket has to be edited
     */
    public enum BooleanFlagOption
    {
        /**
         * set the flag for this option
         */
        SET,

        /**
         * Don't change flag
         */
        DONT_TOUCH,

        /**
         * reset the flag
         */
        RESET
    }

    /**
     * Extra definition if new ticket has to be created or if an existing ticket has to be edit
     */
    public enum MailNotification
    {

        /**
         * Don't send mail
         */
        NEVER,

        /**
         * Use the setting self
         */
        SERVERSETTING,

        /**
         * Always send mail
         */
        ALWAYS
    }

    /**
     * Options for including text data of tickets on {@link TicketDataConnector#getTicket(ContextType, int, TicketText)}
     */
    public enum TicketText
    {

        /**
         * Includes no text
         */
        NONE,

        /**
         * Includes text data for inquiry
         */
        INQUIRY,

        /**
         * Includes text data for last step
         */
        LASTSTEP
    }

    /**
     * The extra parameter #1 (type) for grouping
     * 
     */
    public static class GroupingParameter
    {
        /**
         * Two grouping levels, each made of a type code and a value. The values are kept as
         * strings whatever the type.
         */
        private int firstGroupType;

        private String firstGroupValue;

        private int secondGroupType;

        private String secondGroupValue;

        /**
         * Create a new grouping parameter
         * 
         * @param firstGruppierung #1 (type) for grouping
         * @param firstGroupValue the first group value
         * @param secondGroupType the second group type
         * @param secondGroupValue the second group value
         */
        public GroupingParameter( int firstGruppierung, String firstGroupValue, int secondGroupType,
                                  String secondGroupValue )
        {
            this.firstGroupType = firstGruppierung;
            this.firstGroupValue = firstGroupValue;

            this.secondGroupType = secondGroupType;
            this.secondGroupValue = secondGroupValue;
        }

        /**
         * @return the #1 (type) for grouping
         */
        public int getFirstGroupType()
        {
            return firstGroupType;
        }

        /**
         * @return the first group value
         */
        public String getFirstGroupValue()
        {
            return firstGroupValue;
        }

        /**
         * @return the second group type
         */
        public int getSecondGroupType()
        {
            return secondGroupType;
        }

        /**
         * @return the second group value
         */
        public String getSecondGroupValue()
        {
            return secondGroupValue;
        }
    }

    /**
     * Used to communicate Grouping of Tickets with the DB
     * 
     */
    public static class GroupVersionID
    {
        /**
         * Both values are final. Comparing the version and count of two snapshots is how a caller
         * can tell whether a group's tickets changed.
         */
        private final int version;

        private final int count;

        /**
         * Create a new GroupVersion ID
         * 
         * @param version version of the objects
         * @param count count of the object
         */
        public GroupVersionID( int version, int count )
        {
            this.version = version;
            this.count = count;
        }

        /**
         * Gets the version of the objects
         * 
         * @return return the version for the objects of the Group
         */
        public int getVersion()
        {
            return version;
        }

        /**
         * Get the count of the objects in the group
         * 
         * @return the count of the objects in the group
         */
        public int getCount()
        {
            return count;
        }

    }

    /**
     * An Enumeration for the different receiver types.
     */
    public static enum RECEIVERTYP
    {
        /**
         * To receiver.
         */
        TO,
        /**
         * CC receiver.
         */
        CC,
        /**
         * To and CC receiver.
         */
        ALL;
    }

    /**
     * Contains the result of a search query.
     * 
     */
    public static class SearchResultInfo
    {

        /**
         * This is the total number of hits, which may be larger than the number of tickets held
         * here when the result is cut by maxHits.
         */
        private final int resultCount;

        private final ArrayList<Ticket> tickets;

        /**
         * Create a new Instance of the search result
         * 
         * @param tickets the tickets that are part of the search result
         * @param resultCount the total count of the search result. Will return the maxResult only. For pagination the
         *            maxResults and the firstResult could be added. In this case this method should return the total
         *            number of results.
         */
        public SearchResultInfo( ArrayList<Ticket> tickets, int resultCount )
        {
            // The list is stored as passed, without a copy.
            this.tickets = tickets;
            this.resultCount = resultCount;
        }

        /**
         * Gets the total result count of the search query. Will return the maxResult only. For pagination the
         * maxResults and the firstResult could be added. In this case this method should return the total number of
         * results.
         * 
         * @return the total number of results
         */
        public int getResultCount()
        {
            return resultCount;
        }

        /**
         * Get the tickets of the search result which meets also the maxResults and firstResult restriction
         * 
         * @return the tickets for the search result
         */
        public ArrayList<Ticket> getTickets()
        {
            return tickets;
        }
    }

}
