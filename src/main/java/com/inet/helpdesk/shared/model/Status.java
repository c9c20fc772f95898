package com.inet.helpdesk.shared.model;

/**
 * Provides ticket Status informations
 */
public interface Status {

    /**
     * State -217 = workflow start
     */
    public static final int WORKFLOW_START = -217;

    /**
     * State -100 = unchanged
     */
    public static final int UNVERAENDERT = -100;

    /**
     * State 0 = Request
     */
    public static final int ANFRAGE = 0;

    /**
     * State 100 = authorized
     */
    public static final int AUTORISIERT = 100;

    /**
     * State 101 = escalated
     */
    public static final int MANUELL_ESKALIERT = 101;

    /**
     * State 102 = overdue
     */
    public static final int UEBERFAELLIG = 102;

    /**
     * State 103 = Read
     */
    public static final int GELESEN = 103;

    /**
     * State 109 = non-deliverable
     */
    public static final int EMAIL_NICHT_ZUSTELLBAR = 109;

    /**
     * State 150 = follow-up request
     */
    public static final int WIEDERVORLAGE = 150;

    /**
     * State 200 = In progress
     */
    public static final int INARBEIT = 200;

    /**
     * State 211 = e-mail sent
     */
    public static final int EMAIL_GESENDET = 211;

    /**
     * State 250 = transfered
     */
    public static final int UEBERNOMMEN = 250;

    /**
     * State 260 = appointment scheduled
     */
    public static final int TERMINVEREINBART = 260;

    /**
     * State 293 = automatically closed
     */
    public static final int AUTO_BEENDIGUNG = 293;

    /**
     * State 300 = Closed
     */
    public static final int BEENDEN = 300;

    /**
     * Start of the range of states in which reactivating the ticket is not allowed.
     */
    public static final int REAKTIVIEREN_NICHT_ERLAUBT_START = 360;

    /**
     * End of the range of states in which reactivating the ticket is not allowed.
     */
    public static final int REAKTIVIEREN_NICHT_ERLAUBT_ENDE = 364;

    /**
     * Start of the range of states in which only a dispatcher may reactivate the ticket.
     */
    public static final int REAKTIVIEREN_NUR_ALS_DISPATCHER_START = 365;

    /**
     * End of the range of states in which only a dispatcher may reactivate the ticket.
     */
    public static final int REAKTIVIEREN_NUR_ALS_DISPATCHER_ENDE = 369;

    /**
     * State 400 = deleted
     */
    public static final int LOESCHEN = 400;

    /**
     * The status name of the ticket status.
     * 
     * @return status name
     */
    public String getName();

    /**
     * The status ID of the ticket status
     * 
     * @return status ID
     */
    public int getStatusId();

    /**
     * returns if the ticket status is one of the finished status
     * 
     * @return true when the ticket has a finished status
     */
    public boolean isFinishedStatus();

    /**
     * returns true when the ticket status is an internal status
     * 
     * @return true, when internal status
     */
    public boolean isIntern();

    /**
     * Returns true if the statusID matches to a closed ticket.
     * 
     * @param statusID the statusID of a ticket
     * @return true if the ticket is a closed ticket
     */
    static boolean isClosedStatus(int statusID) {
        // Closed covers 300 up to 399, so 300 and 360 count as closed while 400 does not.
        return statusID >= BEENDEN && statusID < LOESCHEN;
    }

    /**
     * Returns true if the statusID matches to a deleted ticket.
     * 
     * @param statusID the statusID of a ticket
     * @return true if the ticket is a deleted ticket
     */
    static boolean isDeletedStatus(int statusID) {
        // Every status of 400 or higher counts as deleted, not just LOESCHEN.
        return statusID >= LOESCHEN;
    }

    /**
     * Returns true if the statusID matches to a deleted or closed ticket.
     * 
     * @param statusID the statusID of a ticket
     * @return true if the ticket is a closed or deleted ticket
     */
    static boolean isClosedOrDeletedStatus(int statusID) {
        // Equal to statusID >= 300, since the two ranges meet at 400.
        return isClosedStatus(statusID) || isDeletedStatus(statusID);
    }

    /**
     * returns true if the status ID matches to an open ticket
     * 
     * @param statusID the status ID of a ticket
     * @return true if the ticket is an open status
     */
    static boolean isOpenStatus(int statusID) {
        // Open covers 0 up to 299, e.g. 293 (auto closed) still counts as open; negative markers
        // such as -100 and -217 are neither open, closed nor deleted.
        return statusID >= ANFRAGE && statusID < BEENDEN;
    }
}
