/*
 * Runs database maintenance for the help desk. It starts and reports search re-indexing, and for
 * tickets, users with no references and locations with no references it pairs a find step with a
 * delete step. The find step counts the matches and builds previews of up to six of them. Ticket
 * deletion goes to the ticket manager's maintenance object. User deletion reruns the same query
 * loop with deletion switched on, and location deletion issues a DELETE that reuses the location
 * where clause. Every find and delete method is synchronized on the instance, and each call opens
 * and closes its own connection from the factory given at construction.
 */
package com.inet.helpdesk.data;

import com.inet.editor.HtmlConverter;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCheckScope;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.index.IndexerStatus;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;
import srv.controller.MetaController;

/**
 * Implements the MaintenanceConnector
 */
public class MaintenanceConnectorImpl implements MaintenanceConnector {

    /**
     * Limits how many sample tickets, users or locations are turned into preview objects. Rows
     * past this limit are still counted, so a result of 250 tickets carries only six samples.
     */
    private static final int SELECTED_EXEMPLARY_ENTRIES_LIMIT = 6;

    /**
     * Limits how many users the find-only user search processes. When the limit is reached,
     * foundMore is set and the loop stops. Delete mode ignores this limit and runs through every
     * row.
     */
    private static final int MAX_ENTRIES_TO_LOAD = 1000;

    /**
     * Supplies a new connection for each maintenance call. It is set once by the constructor and
     * is never null afterwards.
     */
    private ConnectionFactory connectionFactory;

    /**
     * Create a new MaintenanceConnectorImpl object
     * 
     * @param connectionFactory factory for obtaining database connections
     */
    public MaintenanceConnectorImpl( ConnectionFactory connectionFactory )
    {
        // Rejects a null factory here, so the failure shows at construction rather than on the
        // first query.
        if( connectionFactory == null )
        {
            throw new IllegalArgumentException( "connection factory must not be null" );
        }

        this.connectionFactory = connectionFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void triggerIndexer()
    {
        // Both the search engine and the slave info engine are queued for re-indexing
        // asynchronously. The method returns without waiting for either to finish.
        TicketReaderForSystem readerForSystem = TicketManager.getReaderForSystem();
        readerForSystem.getSearchEngine().reIndexAsync();
        readerForSystem.getSlaveInfoEngine().reIndexAsync();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexerStatus getIndexerStatus()
    {
        // The total count comes from the regular reader and is read before the status is
        // requested. The status itself comes from the system reader's search engine, which is
        // given that total.
        long toBeIndexed = TicketManager.getReader().getIndexCount();
        return TicketManager.getReaderForSystem().getSearchEngine().getIndexerStatus( toBeIndexed );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized TicketsToDelete findAllTicketsMarkedAsDeleted() throws ServerDataException
    {
        // Passing null means findTickets binds no parameter, so this where clause must not contain
        // a placeholder.
        String wherePartOfSqlStatement = TicketReadDAOImpl.createWherePartOfSqlStatementThatFindsAllTicketsMarkedAsDeleted();
        return findTickets( wherePartOfSqlStatement, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteAllTicketsMarkedAsDeleted() throws ServerDataException
    {
        try
        {
            // Deletion happens in the ticket manager's maintenance layer, not through SQL in this
            // class. Its PersistenceException is wrapped so that callers see only
            // ServerDataException.
            TicketManager.getMaintenance().deleteAllTicketsMarkedAsDeleted();
        }
        catch( PersistenceException ex )
        {
            throw new ServerDataException( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized TicketsToDelete findTicketsByDate( Date lastModified ) throws ServerDataException
    {
        // Checked here because the value is dereferenced below for its millisecond time.
        if( lastModified == null )
        {
            throw new IllegalArgumentException( "lastModified must not be null" );
        }

        // The date clause must hold exactly one placeholder, because findTickets binds the
        // milliseconds as a Timestamp at parameter index 1.
        return findTickets( TicketReadDAOImpl.createWherePartOfSqlStatementThatFindsTicketsByDate(), lastModified.getTime() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteTicketsByDate( Date lastModified ) throws ServerDataException
    {
        if( lastModified == null )
        {
            throw new IllegalArgumentException( "lastModified must not be null" );
        }

        try
        {
            // The maintenance layer gets the cutoff as epoch milliseconds, the same value that the
            // matching find method binds as a Timestamp.
            TicketManager.getMaintenance().deleteTicketsByDate( lastModified.getTime() );
        }
        catch( PersistenceException ex )
        {
            throw new ServerDataException( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized TicketsToDelete findTicketsById( int fromId, int toId ) throws ServerDataException
    {
        // The id range is written into the clause text rather than bound, so null is passed and
        // findTickets binds nothing.
        String wherePartOfSqlStatement = TicketReadDAOImpl.createWherePartOfSqlStatementThatFindsTicketsById( fromId,
                                                                                                              toId );
        return findTickets( wherePartOfSqlStatement, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteTicketsById( int fromId, int toId ) throws ServerDataException
    {
        try
        {
            // Delegates the same id range to the maintenance layer. What the find method previewed
            // for this range is not rechecked here.
            TicketManager.getMaintenance().deleteTicketsByID( fromId, toId );
        }
        catch( PersistenceException ex )
        {
            throw new ServerDataException( ex );
        }
    }

    /**
     * Returns the {@link TicketsToDelete} for a where part of a statement and an optional argument.
     * 
     * @param wherePartOfSqlStatement the "where" part of the sql statement that selects the corresponding tickets
     * @param lastModified the time parameter to be used in the sql statement (optional)
     * @return the found sql tickets
     * @throws ServerDataException if something goes wrong while executing the SQL statement
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internally created statement" )
    private TicketsToDelete findTickets( String wherePartOfSqlStatement, @Nullable Long lastModified )
                    throws ServerDataException
    {
        // The column list must contain every column that getTicketForResultSet and the counting
        // loop read by name, or those reads fail with SQLException. Both tables are listed in
        // FROM, and the supplied where part follows them directly. Sorting by BearbeitungsDatum
        // descending makes the six samples the most recently modified tickets.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append( "SELECT tblBuendel.BunID, " ).append( "tblAuftraege.ResID, " )
                  .append( "tblAuftraege.DerBetreff, " ).append( "tblBuendel.BearbeitungsDatum, " )
                  .append( "tblAuftraege.PriID, " ).append( "tblBuendel.Status, " ).append( "tblAuftraege.AufID, " )
                  .append( "tblAuftraege.ishtml, " ).append( "tblAuftraege.Auftrag, " ).append( "tblAuftraege.BetID, " )
                  .append( "tblBuendel.AnfrageDatum, " ).append( "tblAuftraege.UsrID, " )
                  .append( "tblBuendel.Bearbeiter, " ).append( "tblAuftraege.EmailEingang, " )
                  .append( "tblAuftraege.WFID, " ).append( "tblBuendel.SummeZeit, " )
                  .append( "tblBuendel.BunFeld1, " ).append( "tblBuendel.BunFeld2, " ).append( "tblBuendel.BunFeld3, " )
                  .append( "tblBuendel.BunFeld4, " ).append( "tblAuftraege.spezFeld, " )
                  .append( "tblAuftraege.KlaID, " ).append( "tblAuftraege.ItiID, " ).append( "tblBuendel.Sollzeit, " )
                  .append( "tblAuftraege.DeadlineZeit, " ).append( "tblBuendel.Anlagen, " )
                  .append( "tblAuftraege.Master, " ).append( "tblBuendel.subAuftraege, " )
                  .append( "tblBuendel.TerminVereinbarung " ).append( "FROM tblBuendel, " ).append( "tblAuftraege " )
                  .append( wherePartOfSqlStatement ).append( " ORDER BY tblBuendel.BearbeitungsDatum DESC" );
        // Holds at most SELECTED_EXEMPLARY_ENTRIES_LIMIT tickets. Every row still adds to one of
        // the two counters below.
        ArrayList<Ticket> selectedExemplaryTickets = new ArrayList<Ticket>();
        int masterTicketCount = 0;
        int slaveTicketCount = 0;
        // The connection and statement close when the block ends, including when the query throws.
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement pstm = con.prepareStatement( sqlBuilder.toString() ) )
        {
            // A null time leaves the statement with no bound parameter, which fits the clauses
            // built without a placeholder.
            if( lastModified != null )
            {
                pstm.setTimestamp( 1, new Timestamp( lastModified ) );
            }
            try( ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    // Only the first six rows are turned into full Ticket objects. Each one costs
                    // a user account lookup and a resource lookup, and later rows are only
                    // counted.
                    if( selectedExemplaryTickets.size() < SELECTED_EXEMPLARY_ENTRIES_LIMIT )
                    {
                        Ticket ticket = getTicketForResultSet( rs, con, true, -1 );
                        selectedExemplaryTickets.add( ticket );
                    }
                    // A row whose AufID equals its BunID counts as a master ticket, and any other
                    // row counts as a slave. For example, rows (AufID 10, BunID 10) and (AufID 11,
                    // BunID 10) give one master and one slave.
                    int aufId = rs.getInt( "AufID" );
                    int bunId = rs.getInt( "BunID" );
                    if( aufId == bunId )
                    {
                        masterTicketCount++;
                    }
                    else
                    {
                        slaveTicketCount++;
                    }
                }
            }
        }
        catch( SQLException ex )
        {
            // Query failures reach callers as ServerDataException with the SQLException as cause.
            throw new ServerDataException( ex );
        }
        return new TicketsToDelete( masterTicketCount, slaveTicketCount, selectedExemplaryTickets );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized EntriesToDelete<UnrelatedUser> findUnrelatedUsers() throws ServerDataException
    {
        // Find-only mode with no import-source filter, so users from every source are considered.
        return findUnrelatedUsers( false, Optional.empty() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteUnrelatedUsers() throws ServerDataException
    {
        // Runs the same loop in delete mode and discards the returned summary.
        findUnrelatedUsers( true, Optional.empty() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized EntriesToDelete<UnrelatedUser> findUnrelatedUsers( String impName ) throws ServerDataException
    {
        // Optional.of throws NullPointerException for a null name, so a null impName never becomes
        // an unfiltered search.
        return findUnrelatedUsers( false, Optional.of( impName ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteUnrelatedUsers( String impName ) throws ServerDataException
    {
        // Deletes only users whose ImpName equals the given source. All the other filters still
        // apply.
        findUnrelatedUsers( true, Optional.of( impName ) );
    }

    /**
     * Finds or deletes unrelated users based on the given parameters
     * 
     * @param shouldDeleteFoundUsers if <code>true</code>, the found users are deleted, otherwise they are just gathered
     *            without any additional modifications
     * @param impName the optional parameter from which source the users shall come
     * @return the found entries
     * @throws ServerDataException if something goes wrong while executing the SQL statement
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internally created statement" )
    private EntriesToDelete<UnrelatedUser> findUnrelatedUsers( boolean shouldDeleteFoundUsers,
                                                               Optional<String> impName )
                    throws ServerDataException
    {
        // Selects users with UsrID above 1 that appear in none of four referencing tables:
        // requests, resource membership, super users and devices. The geloescht column is read
        // later to decide which account checks apply.
        String findUnrelatedUsersSql = "SELECT UsrID, geloescht FROM tblUser Where tblUser.UsrID > 1 "
                                       + "AND Not tblUser.UsrID IN(Select tblAuftraege.UsrID AS UsrID1 FROM tblAuftraege WHERE tblAuftraege.UsrID IS NOT NULL group by tblAuftraege.UsrID) "
                                       + "AND Not tblUser.UsrID IN(Select tblRessourcenUser.UsrID AS UsrID2 FROM tblRessourcenUser group by tblRessourcenUser.UsrID) "
                                       + "AND Not tblUser.UsrID IN(Select tblBGSuperUser.UsrID AS UsrID3 FROM tblBGSuperUser group by tblBGSuperUser.UsrID) "
                                       + "AND Not tblUser.UsrID IN(Select tblGeraeteBestand.UserID AS UsrID5 FROM tblGeraeteBestand WHERE tblGeraeteBestand.UserID IS NOT NULL group by tblGeraeteBestand.UserID)";
        // This placeholder is added only when a source name is present, and the binding below uses
        // the same condition so that the parameter count matches.
        if( impName.isPresent() )
        {
            findUnrelatedUsersSql += " AND tblUser.ImpName = ?";
        }
        // Descending id order makes the previewed users the ones with the highest ids.
        findUnrelatedUsersSql += " ORDER BY tblUser.UsrID DESC";

        // Counts only users that pass every filter, whether they are deleted or previewed. Skipped
        // rows do not count toward MAX_ENTRIES_TO_LOAD.
        int processedUserCount = 0;
        ArrayList<UnrelatedUser> exemplaryUsers = new ArrayList<>();
        boolean foundMore = false;

        // Both managers come from their recovery-enabled instances. The same user manager is used
        // for lookup and for deletion.
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        UserGroupManager groupManager = UserGroupManager.getRecoveryEnabledInstance();
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement pstmFindUnrelatedUsers = con.prepareStatement( findUnrelatedUsersSql ) )
        {
            if( impName.isPresent() )
            {
                pstmFindUnrelatedUsers.setString( 1, impName.get() );
            }
            try( ResultSet rs = pstmFindUnrelatedUsers.executeQuery() )
            {
                while( rs.next() )
                {
                    // In find mode the check runs before a row is handled, so exactly 1000 users
                    // are processed and foundMore tells the caller the count is only a lower
                    // bound.
                    if( !shouldDeleteFoundUsers && processedUserCount == MAX_ENTRIES_TO_LOAD )
                    {
                        foundMore = true;
                        break;
                    }

                    // Read by position, matching the order UsrID, geloescht in the SELECT.
                    int userID = rs.getInt( 1 );
                    int geloescht = rs.getInt( 2 );

                    // A row with no matching account is logged and skipped, and it is not counted.
                    UserAccount userAccount = HDUsersAndGroups.getUserAccount( userID, userManager );
                    if( userAccount == null )
                    {
                        HDLogger.warn( "Could not obtain account for user with ID " + userID );
                        continue;
                    }

                    // Any non-null value in the locked field keeps the user, whatever that value
                    // is.
                    if( userAccount.getValue( UsersAndGroups.FIELD_USER_LOCKED ) != null )
                    {
                        continue;
                    }

                    // Only rows with geloescht equal to 0 get the dispatcher and group checks.
                    // Rows with any other value go straight to deletion or preview.
                    boolean isActiveUser = geloescht == 0;
                    if( isActiveUser )
                    {
                        // Active users holding the dispatcher permission are kept even when
                        // nothing references them.
                        boolean isDispatcher = SystemPermissionChecker.hasAnyPermission( new PermissionCheckScope( userAccount,
                                                                                                                   groupManager ),
                                                                                         HdPermissions.DISPATCHER );
                        if( isDispatcher )
                        {
                            continue;
                        }

                        // The group ids are collected, and then the all-users and end-user groups
                        // are removed. A user in only those two groups leaves an empty set and
                        // remains a candidate, while one further group keeps the user.
                        Set<GUID> groupsForUser = groupManager.getGroupsForUser( userAccount.getID() )
                                                              .stream()
                                                              .map( UserGroupInfo::getID )
                                                              .collect( Collectors.toSet() );
                        groupsForUser.remove( UsersAndGroups.GROUPID_ALLUSERS );
                        groupsForUser.remove( HDUsersAndGroups.GROUPID_ENDUSER );
                        if( !groupsForUser.isEmpty() )
                        {
                            continue;
                        }
                    }
                    // In delete mode every candidate except the admin account is deleted. The
                    // admin account falls through to the preview branch instead and is still
                    // counted below.
                    if( shouldDeleteFoundUsers && !HelpDeskUserManager.ADMIN_ACCOUNT_ID.equals( userAccount.getID() ) )
                    {
                        userManager.deleteUserAccount( userAccount.getID() );
                    }
                    else if( exemplaryUsers.size() < SELECTED_EXEMPLARY_ENTRIES_LIMIT )
                    {
                        // The account is copied into an UnrelatedUser that keeps the account id,
                        // for display in the preview.
                        UnrelatedUser user = new UnrelatedUser( userAccount.getID() );
                        UserModelConverter.convertUserAccount( userAccount, user );
                        exemplaryUsers.add( user );
                    }
                    // Counted whether the user was deleted or previewed.
                    processedUserCount++;
                }
            }
        }
        catch( SQLException ex )
        {
            throw new ServerDataException( ex );
        }
        // In delete mode this summary is discarded by the public callers.
        return new EntriesToDelete<UnrelatedUser>( processedUserCount, foundMore, exemplaryUsers );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQL Statement is fixed" )
    public synchronized EntriesToDelete<Entry> findUnrelatedLocations() throws ServerDataException
    {
        // Uses the same where clause as deleteUnrelatedLocations, so find and delete agree on
        // which locations are unrelated.
        String query = "SELECT GebID, GebBezeichnung, Kommentar FROM tblGebaeude "
                       + createWherePartOfSqlStatementThatFindsUnrelatedLocations() + " ORDER BY tblGebaeude.GebID DESC";
        int foundLocationsCount = 0;
        ArrayList<Entry> locationNames = new ArrayList<>();
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement pstm = con.prepareStatement( query );
             ResultSet rs = pstm.executeQuery(); )
        {

            while( rs.next() )
            {
                // Only the first six rows become Entry objects. The count below covers every row,
                // with no load limit.
                if( locationNames.size() < SELECTED_EXEMPLARY_ENTRIES_LIMIT )
                {
                    int id = rs.getInt( 1 );
                    String name = rs.getString( 2 );
                    String comment = rs.getString( 3 );
                    Entry entry = new Entry( 5, id, name );
                    // The comment is attached only when it is non-empty, so locations without a
                    // comment carry no comment field.
                    if( comment != null && comment.length() > 0 )
                    {
                        entry.getDataFields().add( new DataField( Field.LOCATION_COMMENT, comment ) );
                    }
                    locationNames.add( entry );
                }
                foundLocationsCount++;
            }
        }
        catch( SQLException ex )
        {
            throw new ServerDataException( ex );
        }
        // No foundMore flag is passed here, because every matching row was counted.
        return new EntriesToDelete<>( foundLocationsCount, locationNames );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internally created statement" )
    public synchronized void deleteUnrelatedLocations( ArrayList<String> additionalSQL ) throws ServerDataException
    {
        // Each additionalSQL snippet is appended verbatim with no separator, so each one must
        // bring its own leading keyword or space. An empty list deletes every location the base
        // clause matches.
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append( "DELETE FROM tblGebaeude " );
        sqlQuery.append( createWherePartOfSqlStatementThatFindsUnrelatedLocations() );
        for( String querySnipped : additionalSQL )
        {
            sqlQuery.append( querySnipped );
        }
        try( Connection con = connectionFactory.getConnection();
             PreparedStatement pstm = con.prepareStatement( sqlQuery.toString().trim() ); )
        {
            // The affected row count is not used.
            pstm.executeUpdate();
            // Flags the location data as changed in the shared controller. This is reached only
            // after the delete succeeds.
            ServerUtilities.conti.setChanged( MetaController.CHANGED_ORT, true );
        }
        catch( SQLException ex )
        {
            throw new ServerDataException( ex );
        }
    }

    /**
     * The where part is always the same
     * 
     * @return the "where" part of the sql statement that finds the unrelated locations
     */
    private String createWherePartOfSqlStatementThatFindsUnrelatedLocations()
    {
        // A location counts as unrelated when its GebID appears in none of three tables: users,
        // devices and options. The clause ends with a space so that callers can append further
        // conditions.
        return "Where Not tblGebaeude.GebID IN(Select tblUser.GebID AS GebID1 FROM tblUser group by tblUser.GebID) "
               + "AND Not tblGebaeude.GebID IN(Select tblGeraeteBestand.GebID AS GebID2 FROM tblGeraeteBestand group by tblGeraeteBestand.GebID) "
               + "AND Not tblGebaeude.GebID IN(Select tblOptionen.GebID AS GebID3 FROM tblOptionen) ";
    }

    /**
     * Returns a ticket for the current ResultSet row
     * 
     * @param rs the current result set
     * @param con the connection to the database
     * @param requestText should the original request text be included in the ticket preview
     * @param ticketVersion the version number of the ticket to return or -1 if the version should be calculated using the
     *            last modification date
     * @return the created ticket
     * @throws ServerDataException if something goes wrong while executing the SQL statement
     */
    private Ticket getTicketForResultSet( ResultSet rs, Connection con, boolean requestText, int ticketVersion )
                    throws ServerDataException
    {
        try
        {
            int ticketId = rs.getInt( "AufID" );
            String subject = rs.getString( "DerBetreff" );
            // Any non-zero ishtml value marks the request text as HTML. This flag picks how the
            // text and subject are cleaned.
            boolean htmlContent = rs.getInt( "ishtml" ) != 0;
            String aufText = "";
            // When requestText is false, the preview stays empty and a blank subject cannot be
            // filled from the text.
            if( requestText )
            {
                aufText = rs.getString( "Auftrag" );
                if( aufText != null && aufText.length() > 0 )
                {
                    if( htmlContent )
                    {
                        // HTML text is compacted, while plain text is only trimmed, and null or
                        // empty text becomes an empty string.
                        aufText = HtmlConverter.getCompactHtmlText( aufText, null );
                    }
                    else
                    {
                        aufText = aufText.trim();
                    }
                }
                else
                {
                    aufText = "";
                }
            }
            // A blank subject is filled from the first 50 characters of the request text, after
            // HTML is converted to plain text. For example, the plain text "Printer broken\nin
            // room 4" gives the subject "Printer broken in room 4" once the normalization below
            // runs.
            if( (subject == null || subject.trim().length() == 0) && aufText.length() > 0 )
            {
                if( htmlContent )
                {
                    subject = HtmlConverter.html2text( aufText );
                    subject = subject.substring( 0, Math.min( 50, subject.length() ) );
                }
                else
                {
                    subject = aufText.substring( 0, Math.min( 50, aufText.length() ) );
                }
            }
            if( subject == null )
            {
                subject = "";
            }
            else
            {
                // Carriage returns are dropped, newlines and tabs become spaces, and every
                // whitespace run is collapsed to one space before trimming.
                subject = subject.replace( "\r", "" );
                subject = subject.replace( "\n", " " );
                subject = subject.replace( "\t", " " );
                subject = subject.replaceAll( "\\s+", " " );
                subject = subject.trim();
            }
            // The value is dereferenced directly, so this column is expected to be non-null.
            Date lastModifiedDate = new Date( rs.getTimestamp( "BearbeitungsDatum" ).getTime() );
            if( ticketVersion < 0 )
            {
                // A negative version is replaced by the modification time in whole seconds. For
                // example, 1700000000123 ms gives version 1700000000.
                ticketVersion = (int) (lastModifiedDate.getTime() / 1000L);
            }
            int resID = rs.getInt( "ResID" );
            Ticket ticket = new Ticket( ticketVersion, ticketId, resID, subject, lastModifiedDate,
                                        rs.getInt( "Status" ), rs.getInt( "PriID" ) );
            // A category id of 0 is stored as null, meaning no category.
            Integer categoryId = Integer.valueOf( rs.getInt( "BetID" ) );
            if( categoryId.intValue() == 0 )
            {
                categoryId = null;
            }
            ticket.addData( Field.TICKETDATA_CATEGORYID, categoryId );
            ticket.addData( Field.TICKETDATA_INQUIRYDATE, new Date( rs.getTimestamp( "AnfrageDatum" ).getTime() ) );
            ticket.setHtmlContent( htmlContent );
            ticket.addData( Field.TICKETDATA_PREVIEW, aufText );

            // The owner comes through an overridable hook that looks up the row's UsrID.
            UserAccount userAccount = getUserAccountFromResultSetViaId( rs );
            User ticketOwner = UserModelConverter.convertUserAccount( userAccount );

            ticket.addData( Field.TICKETDATA_OWNER, ticketOwner );
            String lastEditor = rs.getString( "Bearbeiter" );
            // When no last editor is stored, the owner's display name is used instead.
            if( lastEditor == null )
            {
                lastEditor = ticketOwner.getDisplayName();
            }
            ticket.addData( Field.TICKETDATA_LASTTEXTEDITOR, lastEditor );
            ticket.addData( Field.TICKETDATA_REQUESTMAILACCOUNT, rs.getString( "EmailEingang" ) );
            int workFlowID = rs.getInt( "WFID" );
            // A workflow id and summed times are added only when positive. Zero or a SQL NULL,
            // which getInt reads as 0, leaves the field out.
            if( workFlowID > 0 )
            {
                ticket.addData( Field.TICKETDATA_WORKFLOWTICKETID, Integer.valueOf( workFlowID ) );
            }
            int sumTimes = rs.getInt( "SummeZeit" );
            if( sumTimes > 0 )
            {
                ticket.addData( Field.TICKETDATA_SUMTIMES, Integer.valueOf( sumTimes ) );
            }
            ticket.addData( Field.TICKETDATA_TICKETFIELD1, rs.getString( "BunFeld1" ) );
            ticket.addData( Field.TICKETDATA_TICKETFIELD2, rs.getString( "BunFeld2" ) );
            ticket.addData( Field.TICKETDATA_TICKETFIELD3, rs.getString( "BunFeld3" ) );
            ticket.addData( Field.TICKETDATA_TICKETFIELD4, rs.getString( "BunFeld4" ) );
            ticket.addData( Field.TICKETDATA_SPECIALFIELD, rs.getString( "spezFeld" ) );
            ticket.addData( Field.TICKETDATA_CLASSIFICATIONID, Integer.valueOf( rs.getInt( "KlaID" ) ) );
            ticket.addData( Field.TICKETDATA_ITILID, Integer.valueOf( rs.getInt( "ItiID" ) ) );
            // The resource lookup goes through an overridable hook, and a null result leaves out
            // the display name.
            UserGroupInfo resource = getResource( resID );
            if( resource != null )
            {
                ticket.addData( Field.TICKETDATA_RESOURCEID_DISPLAYNAME, resource.getDisplayName() );
            }
            Object dueTime = rs.getObject( "Sollzeit" );
            // The due time is kept only when the driver returns an Integer greater than zero. Any
            // other type is ignored.
            if( dueTime instanceof Integer && ((Integer)dueTime).intValue() > 0 )
            {
                ticket.addData( Field.TICKETDATA_DUETIME, dueTime );
            }
            // Deadline and appointment are optional, so a NULL timestamp simply leaves out the
            // field.
            Timestamp timestamp = rs.getTimestamp( "DeadlineZeit" );
            if( timestamp != null )
            {
                ticket.addData( Field.TICKETDATA_DEADLINE, new Date( timestamp.getTime() ) );
            }
            Timestamp termin = rs.getTimestamp( "TerminVereinbarung" );
            if( termin != null )
            {
                ticket.addData( Field.TICKETDATA_TERMINVEREINBARUNG, new Date( termin.getTime() ) );
            }
            // Non-zero integer flags become booleans.
            ticket.addData( Field.TICKETDATA_HASATTACHMENTS, rs.getInt( "Anlagen" ) != 0 );
            ticket.addData( Field.TICKETDATA_MASTERTICKET, rs.getInt( "Master" ) != 0 );
            ticket.addData( Field.TICKETDATA_HASSUBTICKETS, rs.getInt( "subAuftraege" ) != 0 );

            return ticket;
        }
        catch( SQLException ex )
        {
            throw new ServerDataException( ex );
        }
    }

    /**
     * Returns the UserGroup with given ID
     * 
     * @param resID the id of the resource/group
     * @return the UserGroupInfo or null
     */
    protected UserGroupInfo getResource( int resID )
    {
        // Returns null when no resource matches, which the caller checks. Subclasses can override
        // this to supply resources another way.
        return HDUsersAndGroups.getResourceFromRecoveryEnabledManager( resID );
    }

    /**
     * Obtains the corresponding user account for the current resultset
     * 
     * @param rs the current resultset containing the corresponding user id
     * @return the user account for the current resultset
     * @throws SQLException if something goes wrong while executing the SQL statement
     */
    protected UserAccount getUserAccountFromResultSetViaId( ResultSet rs ) throws SQLException
    {
        UserManager manager = HelpDeskUserManager.getRecoveryEnabledInstance();
        // Reads the UsrID of the current row, so the cursor must still be on the ticket's row when
        // this is called.
        return HDUsersAndGroups.getUserAccount( rs.getInt( "UsrID" ), manager );
    }
}
