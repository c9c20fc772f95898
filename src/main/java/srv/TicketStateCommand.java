/*
 * Answers a one-parameter ticket state query as a JavaCommand. setInt with index 1 stores the
 * ticket ID, and executeQuery returns a ListResultSet with at most one row of six integer columns.
 * The row comes from the open-order controller when the ticket is held there; otherwise it comes
 * from a database query, and Occupied is -1 to mark the ticket as not open. The statement and
 * result set live in fields and are released by close, which executeQuery also calls itself after
 * reading the database row.
 */
package srv;

import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JavaCommand;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import srv.controller.ticket.Auftrag;

/**
 * Alle SELECT-Statements "SELECT tblBuendel.Status, tblAuftrage.ResID" werden abgefangen.
 */
public class TicketStateCommand extends JavaCommand
{
    /** Typen. */
    private static final int[] TYPEN_ANSWER = new int[]{ Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
            Types.INTEGER, Types.INTEGER };

    /** Column Namen. */
    private static final String[] COLUMNS_ANSWER = new String[]{ "Status", "ResID", "UsrID", "BgrID", "Occupied",
            "AutorisierenReaID" };

    /**
     * Ticket ID.
     */
    private int ticketId;

    /** Die Datenbankverbindung. */
    private Connection con;

    /** Prepared Statement. */
    private PreparedStatement pst = null;

    /** ResultSet. */
    private ResultSet rs = null;

    /** 
     * Konstruktor.
     * 
     * @param con Die Datenbankverbindung.
     */
    public TicketStateCommand( Connection con )
    {
        // Only the connection is kept; nothing is prepared until executeQuery.
        this.con = con;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void setInt( int intIndex, int x ) throws SQLException
    {
        // Index 1 is the only parameter, the ticket ID. Any other index throws SQLException.
        switch( intIndex )
        {
            case 1:
                // PST:
                // SELECT tblBuendel.Status, tblAuftraege.ResID FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID
                // = ? ...
                ticketId = x;
                break;
            default:
                throw new SQLException( "Invalid position " + intIndex );
        }

    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public ResultSet executeQuery() throws SQLException
    {
        // ListResultSet erzeugen
        final ListResultSet theRS = new ListResultSet();
        // Holds zero or one row; empty when the ticket is found in neither source.
        final ArrayList<Object[]> daten = new ArrayList<>();

        // Auftrag holen, wenn bereits vorhanden
        Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag( ticketId );

        // Sized from the column names, so the six slots match COLUMNS_ANSWER in order.
        Object[] result = new Object[COLUMNS_ANSWER.length];
        // Zugriff auf die benötigten Date aus dem Objekt holen
        if( auf != null )
        {
            result[0] = auf.getStatus();
            // Assumes an order held in the controller always has a resource.
            result[1] = auf.getResource().getId();
            final UserAccount aufUser = auf.getUser();
            // A ticket with no user gets null for both UsrID and BgrID.
            result[2] = aufUser != null ? Integer.valueOf( HDUsersAndGroups.getUserID( aufUser ) ) : null;
            result[3] = aufUser != null ? aufUser.getValue( HDUsersAndGroups.FIELD_GROUP_ID ) : null;
            // Occupied comes from the access controller's open state for this ticket.
            result[4] = ServerUtilities.conti.getTicketAccessController().isOrderOpened( ticketId );
            result[5] = auf.getAutorisierenReaID();
        }
        else
        {
            // Abfrage
            pst = con.prepareStatement( "SELECT tblBuendel.Status, tblAuftraege.ResID, tblAuftraege.UsrID, tblUser.BgrID, "
                + "tblAuftraege.AutorisierenReaID FROM tblBuendel, tblAuftraege LEFT OUTER JOIN tblUser ON tblAuftraege.UsrID = tblUser.UsrID "
                + "WHERE tblAuftraege.AufID = ? AND tblBuendel.BunID = tblAuftraege.BunID" );
            // The statement is prepared freshly on each call and bound to the stored ticket ID.
            pst.setInt( 1, ticketId );
            // The query is run through the transient-exception utility so that transient database
            // exceptions are tolerated.
            rs = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( ( ) -> pst.executeQuery() );
            // Zugriff auf die benötigten Date aus dem Objekt holen
            if( rs.next() )
            {
                result[0] = rs.getObject( "Status" );
                result[1] = rs.getObject( "ResID" );
                result[2] = rs.getObject( "UsrID" );
                result[3] = rs.getObject( "BgrID" );
                // -1 marks an ID found only in the database as a ticket that is not open.
                result[4] = Integer.valueOf( -1 ); // ticket is not open
                result[5] = rs.getObject( "AutorisierenReaID" );

            }
            else
                result = null;
            // Datenbank entlasten, da nur ein Datensatz gesucht wird, soll das restliche kommando keinen
            // System-Resourcen mehr beanspruchen
            close();
        }
        // With no row found, the caller still gets the columns and types but an empty result.
        if( result != null )
            daten.add( result );

        // RS aufbauen Spalten
        theRS.setColumns( COLUMNS_ANSWER );
        // Every column is declared INTEGER, including Occupied, whichever source filled the row.
        theRS.setColumnTypes( TYPEN_ANSWER );
        // Das ResultSet als ListResultset zurückgeben
        theRS.setValues( daten );
        return theRS;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean execute() throws SQLException
    {
        // Only executeQuery is supported.
        throw new SQLException( "not supported" );
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int executeUpdate() throws SQLException
    {
        // Updates are rejected the same way.
        throw new SQLException( "not supported" );
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void close() throws SQLException
    {
        // Datenbank entlasten, Resordcen freigeben
        if( rs != null )
        {
            // Errors while closing are swallowed so the statement is still closed if the result
            // set fails.
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
                // ignore
            }
            // Nulling the fields makes a second close, after executeQuery's own, do nothing.
            rs = null;
        }
        if( pst != null )
        {
            try
            {
                pst.close();
            }
            catch( Throwable e )
            {
                // ignore
            }
            pst = null;
        }
    }
}
