package com.inet.helpdesk.core.data;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Interface for searching in the database
 */
public interface Searcher
{
    /**
     * Placeholder to refer to the <b>ID fields</b> of the ticket.
     */
    static final int IN_AUFTRAG = 1;

    /**
     * Placeholder to refer to the <b>subject</b> of the ticket.
     */
    static final int IN_BETREFF = 2;

    /**
     * Placeholder to refer to the <b>realisation fields</b> of the ticket.
     */
    static final int IN_REALISIERUNG = 4;

    /**
     * Placeholder to refer to the first <b>general text field</b> of the ticket.
     */
    static final int IN_BUNFELD1 = 8;

    /**
     * Placeholder to refer to the second <b>general text field</b> of the ticket.
     */
    static final int IN_BUNFELD2 = 16;

    /**
     * Placeholder to refer to the third <b>general text field</b> of the ticket.
     */
    static final int IN_BUNFELD3 = 32;

    /**
     * Placeholder to refer to the fourth <b>general text field</b> of the ticket.
     */
    static final int IN_BUNFELD4 = 64;

    /**
     * Placeholder to refer to the fifth <b>general text field</b> of the ticket.
     */
    static final int IN_BUNFELD5 = 128;

    /**
     * Placeholder to refer to the sixth <b>general text field</b> of the ticket.
     */
    static final int IN_BUNFELD6 = 256;

    /**
     * Placeholder to refer to the seventh <b>general text field</b> of the ticket.
     */
    static final int IN_BUNFELD7 = 512;

    /**
     * Placeholder to refer to the <b>specific field</b> of the ticket.
     */
    static final int IN_SPEZFELD = 1024;

    /**
     * Starts searching in the database according to the parameters.
     *
     * @param con database connection
     * @param searchType determines the search scope, i.e. the fields in which the text to be searched for must occur;
     *            use the static fields flags unless a specific value is specified.
     * @param searchedText the text to search for
     * @param searchKey non zero if only one category should be searched
     * @param sortierung sort criteria
     * @return generated search ID that can be used to retrieve the list of tickets found, or -1 if your the search must
     *         be re-initiated.
     */
    public int prepareSearch( Connection con, int searchType, int searchKey, String searchedText, String sortierung )
            throws SQLException;

    /**
     * Starts searching in the database according to the parameters.
     *
     * @param con database connection
     * @param searchType determines the search scope, i.e. the fields in which the text to be searched for must occur;
     *            use the static fields flags unless a specific value is specified.
     * @param searchedText the text to search for
     * @param sortierung sort criteria
     * @return generated search ID that can be used to retrieve the list of tickets found, or -1 if your the search must
     *         be re-initiated.
     */
    public int prepareItilProblemSearch( Connection con, int searchType, String searchedText, String sortierung )
            throws SQLException;

    /**
     * Cancels the current search query, thereby resetting the search mask.
     */
    public void cancelSearch();

    /**
     * Returns true when search finished.
     *
     * @return true when search finished
     */
    public boolean isFinished();

}
