/*
 * Fills tblSearchresult with the bundle IDs (BunID) that match one search, keyed by searchID. With
 * a search text, prepareSearch asks the full-text index for candidate IDs, filters them through
 * SQL in batches run on SqlQueryThread instances, and inserts the survivors in further threaded
 * batches. Without a text, it runs a single INSERT ... SELECT built from the caller's where
 * fragment. prepareItilProblemSearch instead inserts the tickets related to one master ticket
 * through qryItilValidRelations. Both delete the searchID's old rows first and share the instance
 * flags cancel and finished, which cancelSearch sets and isFinished reads.
 */
package com.inet.helpdesk.search;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.Searcher;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;

/**
 * This class uses the SearchEngine to query the Tickets.
 * 
 */
public class SearcherImpl implements Searcher {

    /**
     * Marks a where fragment in prepareItilProblemSearch as using the 'Protected' branch. Such a
     * fragment must really begin with WHERE_START, because exactly that many characters are cut
     * off before the rest is inserted.
     */
    private static final String FALSE = "false";

    private static final String WHERE_START = "false AND ";

    /**
     * Upper bound on IDs per IN list in executeSearchThreads. A thread starts at every nonzero
     * index that is a multiple of 350, so the first chunk holds 351 IDs (indices 0..350) and later
     * chunks hold 350.
     */
    private static final int MAX_IN_COUNT = 350;

    private static final int LARGE_STRING_BUILDER_SIZE = 10000;

    private static final int MEDIUM_STRING_BUILDER_SIZE = 200;

    /**
     * Milliseconds each join waits for a query thread (40 seconds). After that, join returns even
     * if the thread is still running.
     */
    private static final int MAX_QUERY_WAIT = 40000;

    /**
     * Suchmodus und Flag für: Der Text soll in alle Felder und in alles Nachrichten gesucht werden.
     */
    public static final int SEARCH_IN_ALL_FIELDS = 7;

    /**
     * SQL for a {@link PreparedStatement} to delete the results of one search.
     */
    static final String DELETE_SEARCH_RESULT = "DELETE FROM tblSearchresult WHERE SearchID = ?";

    private static final String OR = " OR ";

    /**
     * Set by cancelSearch. Each prepare method checks it once, just before its main statement.
     * When it is set, that statement is skipped and the flag is reset to false so the next search
     * runs normally.
     */
    private boolean cancel = false;

    /**
     * False while a prepare method runs. It is set back to true when the main search work ends,
     * whether that work succeeded, failed or was skipped by cancel.
     */
    private boolean finished;

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelSearch() {
        cancel = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Internal Searcher API")
    public int prepareItilProblemSearch( final Connection con, final int searchID, final String masterID,
            String whereString ) throws SQLException {
        // A null or empty masterID skips all work and ends in the SQLException below, leaving
        // finished false and the old results in place.
        finished = false;
        // No MasterID -> return
        if ( masterID != null && masterID.length() != 0 ) {
            // Delete old SearchResults
            deleteOldResults( con, searchID );
            // Everything from the first " AND" onward is treated as extra conditions on
            // tblAuftraege. For example, "false AND x=1" gives andPos 5 and the suffix " AND x=1".
            int andPos = whereString.indexOf( " AND" );
            boolean andAvailable = andPos > -1;
            // If an AND is in the whereString than search if the MasterID
            // is also a result of the rest of the Query
            if ( andAvailable ) {
                PreparedStatement statement = null;
                try {
                    // Checks whether the master ticket itself meets the extra conditions. If it
                    // does, andAvailable becomes false and the final insert takes every related
                    // ticket without applying those conditions.
                    statement =
                        con.prepareStatement( "SELECT AufID FROM tblAuftraege WHERE AufID = ?"
                            + whereString.substring( andPos ) );
                    statement.setString( 1, masterID );
                    ResultSet rs = statement.executeQuery();
                    // If the MasterID is also a result don't use the Query in
                    // the rest of the
                    // statement
                    if ( rs.next() ) {
                        andAvailable = false;
                    }
                    rs.close();
                } catch ( SQLException er ) {
                    throw er;
                } finally {
                    if ( statement != null ) {
                        try {
                            statement.close();
                        } catch ( Throwable e ) {
                            // ignore
                        }
                    }
                }
            }
            // Build the Query
            StringBuilder sqlBuf = new StringBuilder( MEDIUM_STRING_BUILDER_SIZE );
            // If the users 'Protected' should be used
            if ( whereString.startsWith( FALSE ) ) {
                // Joins tblItil and keeps rows where either the fragment after WHERE_START holds
                // or the record has protectedContent = 0. "OR" is appended directly after the
                // fragment, so the fragment has to end with whitespace.
                sqlBuf
                    .append( "INSERT INTO tblSearchresult(BunID, SearchID) SELECT DISTINCT tblAuftraege.AufID, " )
                    .append( searchID )
                    .append( " FROM tblAuftraege, qryItilValidRelations, tblItil Where qryItilValidRelations.MasterAufID = " );
                // Both branches contain exactly one placeholder, which is bound to masterID before
                // execution.
                sqlBuf.append( "? " )
                    .append( "AND tblItil.ItiID = tblAuftraege.ItiID AND (" )
                    .append( whereString.substring( WHERE_START.length() ) )
                    .append( "OR tblItil.protectedContent = 0)" );
            } else {
                sqlBuf
                    .append( "INSERT INTO tblSearchresult(BunID, SearchID) SELECT DISTINCT tblAuftraege.AufID, " )
                    .append( searchID )
                    .append( " FROM tblAuftraege, qryItilValidRelations Where qryItilValidRelations.MasterAufID = " )
                    .append( "?" );
            }
            // With extra conditions, a row qualifies if it is the master, or a slave that also
            // satisfies the suffix. The suffix starts with " AND", so it attaches to the slave
            // comparison inside the parentheses. Without them, every master or slave row of the
            // relation qualifies.
            if ( andAvailable ) {
                sqlBuf
                    .append(
                        " AND (qryItilValidRelations.MasterAufID = tblAuftraege.AufID "
                            + "OR (qryItilValidRelations.SlaveAufID = tblAuftraege.AufID" )
                    .append( whereString.substring( andPos ) )
                    .append( "))" );
            } else {
                sqlBuf
                    .append(
                        " AND (qryItilValidRelations.MasterAufID = tblAuftraege.AufID "
                            + "OR qryItilValidRelations.SlaveAufID = tblAuftraege.AufID)" );
            }
            // Query zusammenbauen, ausführen und fix den Result Dataset ins
            // mdb einfügen

            PreparedStatement itilStatement = null;
            try {
                // When cancel is set, no insert runs, so tblSearchresult stays empty for this
                // searchID.
                if ( !cancel ) {
                    itilStatement = con.prepareStatement( sqlBuf.toString() );
                    itilStatement.setString( 1, masterID );
                    itilStatement.execute();
                } else {
                    // reset for next search after cancel
                    cancel = false;
                }
            } catch ( SQLException error ) {
                // Converts the error into a SQLException carrying a localized user message (see
                // wasTimeoutException).
                throw wasTimeoutException( error );
            } finally {
                if ( itilStatement != null ) {
                    try {
                        itilStatement.close();
                    } catch ( SQLException e ) {
                        // ignore
                    }
                }
                // Placed in finally so finished is also set when the insert throws or is skipped.
                finished = true;
            }
            return searchID;
        }
        // If we have here no MasterID, then ....
        throw new SQLException( "No master id." );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int prepareSearch( final Connection con, final int searchID, final int searchWo, String searchText,
            String whereString ) throws SQLException {
        // A null fragment means no extra conditions.
        if ( whereString == null ) {
            whereString = "";
        }
        finished = false;
        deleteOldResults( con, searchID );
        try {
            if ( searchText != null ) {
                // Collapses runs of '*', so "**foo***" becomes "*foo*". A text that is only '*',
                // "?*" or "*?" is then cleared, which sends the search down the no-text branch.
                searchText = searchText.replaceAll( "[*]+", "*" );
                if ( searchText.trim().equals( "?*" ) || searchText.trim().equals( "*?" ) || searchText.equals( "*" ) ) {
                    // just a '*' makes no sense for a fulltext search
                    searchText = "";
                }
            }

            // A case-insensitive match for tbluser anywhere in the fragment joins tblUser on
            // UsrID, so the fragment can refer to its columns.
            boolean withUsers = whereString.toLowerCase().indexOf( "tbluser" ) != -1;

            // Every query joins tickets to their bundles, and all later conditions are appended to
            // this clause.
            StringBuilder whereStart = new StringBuilder( " WHERE " );
            whereStart.append( " tblAuftraege.BunID = tblBuendel.BunID " );

            String fromString = " FROM tblAuftraege, tblBuendel ";
            if ( withUsers ) {
                fromString += ", tblUser ";
                whereStart.append( " AND tblAuftraege.UsrID = tblUser.UsrID " );
            }
            ArrayList<SqlQueryThread> queryThreads = new ArrayList<SqlQueryThread>();
            // search for a searchText in all fields of the MessageTable
            if ( searchText != null && searchText.length() != 0 ) {
                HDLogger.debug( whereString );
                // Candidate bundle IDs from the index as strings, kept in result order with
                // duplicates dropped.
                LinkedHashSet<String> bunids = new LinkedHashSet<String>();
                // Both branches run the same index search; the second also logs the candidate set.
                if ( !whereString.contains( "tblAuftraege.UsrID" ) && !whereString.contains( "tblUser.UsrID" ) ) {
                    IndexSearchEngine<Integer> searchengine = TicketManager.getReader().getSearchEngine();
                    TextSearchCommandBuilder textsearchcommand = new TextSearchCommandBuilder( searchengine, searchText );
                    // createSearchCommand reapplies the parsed text terms to the fields selected
                    // by the bits of searchWo.
                    SearchCommand searchCommand = createSearchCommand( searchWo, textsearchcommand.build() );
                    SearchResult<Integer> results = searchengine.search( searchCommand );
                    for ( SearchResultEntry<Integer> entry : results.getEntries() ) {
                        bunids.add( entry.getId().toString() );
                    }
                } else {
                    IndexSearchEngine<Integer> searchengine = TicketManager.getReader().getSearchEngine();
                    TextSearchCommandBuilder textsearchcommand = new TextSearchCommandBuilder( searchengine, searchText );
                    SearchCommand searchCommand = createSearchCommand( searchWo, textsearchcommand.build() );
                    SearchResult<Integer> results = searchengine.search( searchCommand );
                    for ( SearchResultEntry<Integer> entry : results.getEntries() ) {
                        bunids.add( entry.getId().toString() );
                    }
                    HDLogger.debug( bunids );

                }
                // whereStart now ends in " AND ", so a condition must follow. For a fragment
                // beginning with "OR ", an opening parenthesis is placed before that condition.
                whereStart.append( " AND " );
                // Just a test for the whereString
                if ( whereString.startsWith( "OR " ) ) {
                    whereStart.append( " ( " );
                }
                // query is without reasteptext search.
                String query = "SELECT tblBuendel.BunID as BunID" + fromString + whereStart;
                // bunids is never null here; only its size and content decide the path taken.
                if ( bunids != null ) {
                    // The IN prefix is added only when there are candidates and none is "all";
                    // executeSearchThreads then appends the IDs and the closing ")". With no
                    // candidates and a fragment starting with "OR", it uses " 1=0 " instead. With
                    // no candidates otherwise, no thread starts, the merged set is empty and
                    // nothing is inserted.
                    if ( bunids.size() > 0 && !bunids.contains( "all" ) ) {
                        query += " tblAuftraege.BunID IN (";
                    }
                    // The filter queries run concurrently; getResultsFromQuery joins them in start
                    // order and merges their IDs.
                    queryThreads = executeSearchThreads( con, bunids.toArray(), query, whereString );
                    LinkedHashSet<String> resultids = getResultsFromQuery( queryThreads );
                    HDLogger.debug( "resultids :" + resultids.toString() );
                    // cancel is checked only after the filter queries have run. When it is set,
                    // nothing is inserted.
                    if ( !cancel ) {
                        insertIntoSearchResults( con, searchID, resultids );
                    } else {
                        // reset for next search after cancel
                        cancel = false;
                    }
                }
            } else {

                // Weder eine Searchtext noch eine besondere Searchoption

                // If we found an OR in the whereString than has to check if
                // this OR is in an block with AND or outside
                // if it's in a block, we have to block the whole statement if
                // the search has no results in that block
                if ( whereString.startsWith( "OR " ) ) {
                    // Counts '(' and ')' in the fragment. Each loop adds one per occurrence,
                    // starting from the first match.
                    int indexKlammer = 0;
                    int countOffeneKlammern = 0;
                    indexKlammer = whereString.indexOf( "(" );
                    // If there is one Klammer auf search for the next
                    while ( indexKlammer > -1 ) {
                        indexKlammer = whereString.indexOf( "(", indexKlammer + 1 );
                        countOffeneKlammern++;
                    }
                    indexKlammer = whereString.indexOf( ")" );
                    int countGeschlosseneKlammern = 0;
                    while ( indexKlammer > -1 ) {
                        indexKlammer = whereString.indexOf( ")", indexKlammer + 1 );
                        countGeschlosseneKlammern++;
                    }
                    // If there are more Klammer zu than klammer auf in the
                    // string than is the first Condition of the OR outside a
                    // block
                    // These OR condition would cause wrong data so we block
                    // these OR with an AND block with a false condition
                    if ( countGeschlosseneKlammern > countOffeneKlammern ) {
                        // Example: "OR a=1)" has no '(' and one ')', so it becomes " AND ( 1=0 OR
                        // a=1)". The alternative then sits inside a group whose first term is
                        // false, instead of applying to the whole WHERE.
                        whereString = " AND ( 1=0 " + whereString;
                    }
                }

                // GROUP BY makes each bundle appear once per search, even if several of its
                // tickets match.
                String query =
                    "INSERT INTO tblSearchresult (SearchID, BunID) SELECT " + searchID
                        + ", tblBuendel.BunID as BunID " + fromString + whereStart + whereString
                        + " GROUP BY tblBuendel.BunID";

                // Start search
                HDLogger.debug( query );
                // false runs the statement with execute and reads no rows.
                final SqlQueryThread queryThread = new SqlQueryThread( query, con, false );
                if ( !cancel ) {
                    queryThread.start();
                    // If the thread is still running after MAX_QUERY_WAIT, this method continues
                    // and returns anyway.
                    queryThread.join( MAX_QUERY_WAIT );
                } else {
                    // reset for next search after cancel
                    cancel = false;
                }

                // The thread stores its error instead of throwing it, so the error is rethrown
                // here and converted by the catch below.
                if ( queryThread.wasError() ) {
                    finished = true;
                    throw queryThread.getError();
                }

            }
        } catch ( Exception e ) {
            // Covers the thread's SQLException, InterruptedException from join and index-search
            // failures alike, turning each into a SQLException with a user message.
            finished = true;
            throw wasTimeoutException( e );
        }
        finished = true;
        return searchID;
    }

    /**
     * Builds an index-query clause from the AktID values of tblAktionen rows with UserInVis = 0,
     * using its own "HDS" connection. IDs 3 and 7 give "AND (aktid:3 OR aktid:7)". No rows, an
     * invalid connection or an error at the first row give "".
     */
    private String getUserRestrictions() {
        java.sql.Statement statement = null;
        java.sql.ResultSet resultset = null;
        java.sql.Connection con = null;
        String restrictions = "";
        try {
            if ( ServerUtilities.isDatabaseConnectionValid() ) {
                con = ServerUtilities.getJJServer().getConnection( "HDS" );
                statement = con.createStatement();
                resultset = statement.executeQuery( "SELECT AktID FROM tblAktionen Where UserInVis = 0" );
                while ( resultset.next() ) {
                    if ( restrictions.length() == 0 ) {
                        restrictions = "AND (aktid:" + resultset.getString( 1 );
                    } else {
                        restrictions = restrictions + " OR aktid:" + resultset.getString( 1 );
                    }
                }
            }
        } catch ( Throwable e ) {
            // The error is logged twice, raw and wrapped, and then swallowed; any clause built
            // before the failure is kept.
            HDLogger.error( e );
            SQLException sqlException = new SQLException( "Indexer" );
            sqlException.initCause( e );
            HDLogger.error( sqlException );
        } finally {
            try {
                if ( resultset != null ) {
                    resultset.close();
                }
            } catch ( Throwable e ) {
                // ignore
            }
            try {
                if ( statement != null ) {
                    statement.close();
                }
            } catch ( Throwable e ) {
                // ignore
            }
            try {
                if ( con != null ) {
                    con.close();
                }
            } catch ( Throwable e ) {
                // ignore
            }
        }
        // The closing parenthesis is added only when at least one ID was appended.
        if ( restrictions.length() > 0 ) {
            restrictions = restrictions + ")";
        }
        return restrictions;
    }

    /**
     * Joins each thread in list order, and the first stored error stops further merging. The
     * resulting order is thread order, then row order within each thread.
     */
    private static LinkedHashSet<String> getResultsFromQuery( ArrayList<SqlQueryThread> queryThreads )
            throws InterruptedException, SQLException {
        LinkedHashSet<String> resultids = new LinkedHashSet<String>();
        for ( SqlQueryThread thread : queryThreads ) {
            thread.join( MAX_QUERY_WAIT );
            if ( thread.wasError() ) {
                throw thread.getError();
            }
            resultids.addAll( thread.getBunIDs() );
        }
        HDLogger.debug( "Gefundenen Tickets :" + resultids.size() );
        return resultids;
    }

    /**
     * 
     * @param con Connection
     * @param possibleBunids IDs found by the index search
     * @param query A Part of the Query
     * @param whereString A part of the SQL
     * @return the started query threads
     * @throws IOException
     * @throws SQLException
     */
    private static ArrayList<SqlQueryThread> executeSearchThreads( final Connection con, final Object[] possibleBunids,
            String query, String whereString ) throws IOException, SQLException {
        // Collects one chunk of comma-separated IDs at a time and is cleared after each chunk's
        // thread starts.
        StringBuilder bunids = new StringBuilder( LARGE_STRING_BUILDER_SIZE );
        ArrayList<SqlQueryThread> queryThreads = new ArrayList<SqlQueryThread>();
        if ( possibleBunids.length > 0 ) {
            // "all" in first position means no ID restriction. A query ending in "AND" gets "1=1"
            // so the clause stays valid. A fragment starting with "or " gets " 1=1 " in front; for
            // example, a query ending in "( " plus "OR x=1" becomes "(  1=1 OR x=1".
            if ( ((String)possibleBunids[0]).equals( "all" ) ) {
                if ( query.toLowerCase().trim().endsWith( "and" ) ) {
                    query += "1=1";
                }
                if ( whereString.toLowerCase().startsWith( "or " ) ) {
                    whereString = " 1=1 " + whereString;
                }

                SqlQueryThread queryThread = new SqlQueryThread( query + whereString + " GROUP BY tblBuendel.BunID", con, true );
                queryThreads.add( queryThread );
                queryThread.start();
            } else {
                // Each chunk closes its IN list with ") " and then appends the full fragment, so
                // every thread applies the same extra conditions.
                for ( int i = 0; i < possibleBunids.length; i++ ) {
                    if ( bunids.length() == 0 ) {
                        bunids.append( possibleBunids[i] );
                    } else {
                        bunids.append( ", " + possibleBunids[i] );
                    }

                    // If more than MAX_IN_COUNT SearchIDs are found -> Start a
                    // new Query
                    if ( i != 0 && i % MAX_IN_COUNT == 0 ) {
                        // Example: 800 IDs start threads at i=350 and i=700, plus a final thread
                        // for 701..799. That gives three threads holding 351, 350 and 99 IDs.
                        SqlQueryThread queryThread =
                            new SqlQueryThread( query + bunids.toString() + ") " + whereString
                                + " GROUP BY tblBuendel.BunID", con, true );
                        queryThreads.add( queryThread );
                        queryThread.start();
                        bunids.delete( 0, bunids.length() );
                    }

                }
                // After all start all the missing querys...
                if ( bunids.length() > 0 ) {
                    // Starts the last partial chunk; when the count ends exactly on a multiple
                    // boundary, this is skipped because the buffer was just cleared.
                    SqlQueryThread queryThread =
                        new SqlQueryThread( query + bunids.toString() + ") " + whereString
                            + " GROUP BY tblBuendel.BunID", con, true );
                    queryThreads.add( queryThread );
                    queryThread.start();
                }
            }
            // No index search result && the whereString startsWith OR
        } else if ( whereString.startsWith( "OR" ) ) {
            // For the OR statement in the Where-String we need an object with
            // the BunIDs -> add the ticketquery to the list
            SqlQueryThread queryThread =
                new SqlQueryThread( query + " 1=0 " + whereString + " GROUP BY tblBuendel.BunID", con, true );
            // With no index hits but a fragment starting with "OR", the " 1=0 " term is false, so
            // only the fragment's OR alternatives can select rows.
            queryThreads.add( queryThread );
            queryThread.start();
        }
        return queryThreads;
    }

    /**
     * Insert the resultids into tblSearchresults
     * 
     * @param con Connection
     * @param searchID ID of the Search
     * @param resultids Set with the ids of the found tickets
     * @throws SQLException
     * @throws InterruptedException
     */
    private static void insertIntoSearchResults( final Connection con, int searchID, LinkedHashSet<String> resultids )
            throws SQLException, InterruptedException {
        // The loop starts a separate INSERT thread for each of the first three IDs, then batches
        // the rest. Example: five IDs give threads for id0, id1 and id2, then one thread for id3
        // and id4 after the loop.
        int count = resultids.size();
        ArrayList<SqlQueryThread> queryThreads = new ArrayList<SqlQueryThread>();
        StringBuilder bunids = new StringBuilder( LARGE_STRING_BUILDER_SIZE );
        String[] res = new String[count];
        resultids.toArray( res );
        for ( int i = 0, j = 0; i < count; i++ ) {
            if ( bunids.length() > 0 ) {
                bunids.append( ", " );
            }
            bunids.append( res[i] );
            StringBuilder copyinto = null;
            if ( i < 3 ) { // no combine if results is less 3
                // j is incremented on every pass, just like i, so it always equals i. The next
                // batch therefore fires at index 350 and holds IDs 3..350, then every 350 IDs
                // after that.
                copyinto = createInsertStatement( searchID, bunids.toString() );
            } else {
                if ( j % 350 == 0 ) { // generate copy statement after 350 entries
                    copyinto = createInsertStatement( searchID, bunids.toString() );
                }
            }
            // A non-null copyinto is never empty, so this test only checks whether a batch fired
            // on this pass.
            if ( copyinto != null && copyinto.length() > 0 ) {
                SqlQueryThread queryThread = new SqlQueryThread( copyinto.toString(), con, false );
                queryThreads.add( queryThread );
                queryThread.start();
                bunids.delete( 0, bunids.length() );
                copyinto.delete( 0, copyinto.length() );
            }
            j++;
        }
        // Inserts whatever accumulated after the last batch boundary; an empty result set starts
        // no thread at all.
        if ( bunids.length() > 0 ) {
            StringBuilder copyinto = createInsertStatement( searchID, bunids.toString() );
            SqlQueryThread queryThread = new SqlQueryThread( copyinto.toString(), con, false );
            queryThreads.add( queryThread );
            queryThread.start();
        }

        // Waits for every insert, each for up to MAX_QUERY_WAIT, and throws the first stored error
        // in start order.
        for ( SqlQueryThread thread : queryThreads ) {
            thread.join( MAX_QUERY_WAIT );
            if ( thread.wasError() ) {
                throw thread.getError();
            }
        }
    }

    /**
     * Selects the IDs from tblBuendel, so only IDs that exist there are inserted. bunids must be a
     * non-empty comma list. For example, (5, "1, 2") gives "... SELECT 5, BunID FROM tblBuendel
     * WHERE tblBuendel.BunID IN (1, 2)".
     */
    private static StringBuilder createInsertStatement( int searchID, String bunids ) {
        StringBuilder copyinto = new StringBuilder( "INSERT INTO tblSearchresult (SearchID, BunID) SELECT " );
        copyinto.append( searchID );
        copyinto.append( ", BunID" );
        copyinto.append( " FROM tblBuendel WHERE tblBuendel.BunID IN (" );
        copyinto.append( bunids );
        copyinto.append( ")" );
        return copyinto;
    }

    /**
     * searchWo is a bit set. Bit 1 or bit 4 adds a copy of the text terms aimed at reasteptext,
     * bit 2 adds one aimed at subject, and the copies are ORed together. SEARCH_IN_ALL_FIELDS (7)
     * sets all three bits, giving reasteptext OR subject. A value with none of these bits leaves
     * the OR empty.
     */
    private static SearchCommand createSearchCommand( int searchWo, SearchCommand textsearchcommand ) {
        OrSearchExpression parentExpression = new OrSearchExpression();
        int rest = searchWo;
        if ( (rest & 4) == 4 || (rest & 1) == 1 ) {
            // searchtext in reasteptext suchen

            AndSearchExpression reaAndExpression = createSearchExpressionWithLeftOperator( textsearchcommand, "reasteptext" );
            parentExpression.add( reaAndExpression );
        }
        if ( (rest & 2) == 2 ) {
            // searchtext in only in subject Search
            AndSearchExpression betreffAndExpression = createSearchExpressionWithLeftOperator( textsearchcommand, "subject" );

            parentExpression.add( betreffAndExpression );

        }
        SearchCommand command = new SearchCommand( parentExpression, new HashMap<>() );
        return command;
    }

    /**
     * @param textsearchcommand the command whose expressions are copied
     * @param leftOperand the field the copied expressions should search in
     * @return the copied expressions combined with AND
     */
    private static @Nonnull AndSearchExpression createSearchExpressionWithLeftOperator(
            @Nonnull SearchCommand textsearchcommand, String leftOperand ) {
        // Each top-level expression of the parsed command is rebuilt against leftOperand, keeping
        // its operator, operand or phrase tokens. Any type other than Condition or Phrase throws
        // UnsupportedOperationException.
        AndSearchExpression result = new AndSearchExpression();
        Iterator<SearchExpression> iter = textsearchcommand.getSearchExpression().iterator();
        while ( iter.hasNext() ) {
            SearchExpression expr = iter.next();
            switch ( expr.getType() ) {
                case Condition:
                    SearchCondition condition = (SearchCondition)expr;
                    result.add( new SearchCondition( leftOperand, condition.getOperator(), condition.getRightOperand() ) );
                    break;
                case Phrase:
                    PhraseSearchExpression phrase = (PhraseSearchExpression)expr;
                    result.add( new PhraseSearchExpression( leftOperand, phrase.getPhrase(), phrase.getTokens() ) );
                    break;
                default:
                    throw new UnsupportedOperationException( expr.getType().toString() );
            }
        }
        return result;
    }

    /**
     * Delete the old search results of the given search in tblSearchresult.
     * 
     * @param con {@link Connection}
     * @param searchID a search id
     * @throws SQLException
     */
    private static void deleteOldResults( final Connection con, int searchID ) throws SQLException {
        // Runs before each search so that rows from an earlier run with the same searchID do not
        // mix into the new results.
        PreparedStatement deleteStatement = con.prepareStatement( DELETE_SEARCH_RESULT );
        deleteStatement.setInt( 1, searchID );
        deleteStatement.execute();
        try {
            deleteStatement.close();
        } catch ( Throwable t ) {
            // ignore
        }
    }

    /**
     * Maps any exception to a SQLException with a user message. A message containing "Timeout"
     * gives the SearchTimeoutMsg text. One containing "maxClauseCount" gives SearchClauseCountMsg
     * and is the only case returned without a cause. Anything else gives the ErrSearch text, a
     * newline and the message, cut to its first 50 characters plus " ...". A null message appears
     * as "null".
     */
    private static SQLException wasTimeoutException( Exception e ) {
        String message = e.getMessage();
        HDLogger.error( e );
        if ( message != null && message.indexOf( "Timeout" ) != -1 ) {
            message = ServerUtilities.getLangMsg( "SearchTimeoutMsg" );
        } else if ( message != null && message.contains( "maxClauseCount" ) ) {
            message = ServerUtilities.getLangMsg( "SearchClauseCountMsg" );
            SQLException ex = new SQLException( message );
            return ex;
        } else {
            if ( message != null && message.length() > 50 ) {
                message = message.substring( 0, 50 ) + " ...";
            }
            message = ServerUtilities.getLangMsg( "ErrSearch" ) + "\n" + message;
        }
        SQLException ex = new SQLException( message );
        ex.initCause( e );

        return ex;
    }
}
