/*
 * Runs a ticket search in two steps. SearcherImpl.prepareSearch fills tblSearchresult under a
 * search ID, then a join query reads tickets, bundles and users for that ID, newest ticket first.
 * The five parameters come in through setString at positions 1 to 5: search ID, search text, where
 * clause, extra SQL and a bitmask. close deletes that search's rows and closes the statement. With
 * pseudoUsername set, the result is wrapped in UserNameMappingResultSet on the UserID column.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.search.SearcherImpl;
import com.inet.jj.srv.JavaCommand;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Spezielle Auftragsuche.
 */
public class UserSearchCommand extends JavaCommand
{
    /** Statement. */
    private Statement st = null;

    /** Datenbankverbindung. */
    private Connection con;

    /** Typ. des ResultSets. */
    private int rsTyp;

    /** Concurrenz des ResultSets. */
    private int rsConc;

    /** Wie viele Zeilen. */
    private int maxRows = 0;

    /** Array fuer die Uebergabe der Parameter. */
    private String[] values;

    /** ID der Suche. */
    private int searchID;

    /** Benutzernamen rekonstruieren. */
    private boolean pseudoUsername;

    /** 
     * Konstruktor.
     * 
     * @param con Datenbankverbindung.
     * @param rsType Typs des ResultSets.
     * @param rsConcur Concurrenz des ResultSets.
     * @param pseudoUsername Benutzernamen rekonstruieren.
     *
     */
    public UserSearchCommand( Connection con, int rsType, int rsConcur, boolean pseudoUsername )
    {
        this.con = con;
        this.rsTyp = rsType;
        this.rsConc = rsConcur;
        this.pseudoUsername = pseudoUsername;
        // Five slots, matching the five parameters that executeQuery reads.
        values = new String[5];
    }

    /**
     * Konstruktor.
     * 
     * @param con Datenbankverbindung.
     * @param pseudoUsername Benutzernamen rekonstruieren.
     */
    public UserSearchCommand( Connection con, boolean pseudoUsername )
    {
        // A result set type of -1 tells executeQuery to use the connection's default
        // createStatement.
        this( con, -1, 0, pseudoUsername );
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void setString( int objectIndex, String value ) throws SQLException
    {
        // Positions are 1-based, so position 1 goes to values[0]. A position outside 1 to 5 throws
        // ArrayIndexOutOfBoundsException.
        values[objectIndex - 1] = value;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void setObject( String paramName, Object value ) throws SQLException
    {
        // we do not support named parameters
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void setMaxRows( int maxRs )
    {
        // Zero or a negative value leaves the statement without a row limit.
        maxRows = maxRs;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "internal api" )
    public ResultSet executeQuery() throws SQLException
    {
        // Positions 1 and 5 must hold integers. A null or non-numeric value throws
        // NumberFormatException before any database work.
        searchID = Integer.parseInt( values[0] );
        String searchText = values[1];
        String whereString = values[2];
        String baseKeyString = values[3];
        // Positions 2 and 3 may be null and are passed on unchanged to prepareSearch.
        int searchWhereBits = Integer.parseInt( values[4] );

        // search for tickets
        searchID = new SearcherImpl().prepareSearch( con, searchID, searchWhereBits, searchText, whereString );

        // Checks the -1 sentinel set by the two-argument constructor.
        if( rsTyp != -1 )
            st = con.createStatement( rsTyp, rsConc );
        else
            st = con.createStatement();

        // max. Zeilenanzahl setzen
        if( maxRows > 0 )
            st.setMaxRows( maxRows );

        // Ergebnis in der Tabelle suchen
        String query = "SELECT tblAuftraege.AufID, tblAuftraege.AnfReaID, "
            + "tblAuftraege.ResID, tblAuftraege.Master, tblAuftraege.DerBetreff, tblAuftraege.BetID, "
            + "tblAuftraege.PriID, tblAuftraege.KlaID, tblAuftraege.ItiID, tblAuftraege.DeadlineZeit, "
            + "tblAuftraege.spezFeld, tblBuendel.*, tblUser.UsrID as UserID, tblUser.UsrID as UsrID, tblUser.Nachname "
            + "FROM tblAuftraege, tblBuendel, tblUser, tblSearchresult WHERE tblSearchresult.SearchID = "
            + searchID
            + " AND (tblAuftraege.WFID IS NULL OR tblAuftraege.WFID = tblAuftraege.AufID) "
            + "AND tblSearchresult.BunID = tblBuendel.BunID AND tblBuendel.BunID = tblAuftraege.BunID "
            + baseKeyString + " AND tblAuftraege.UsrID = tblUser.UsrID " + "ORDER BY tblAuftraege.AufID DESC";
        // The search ID in the query is the one returned by prepareSearch, which may differ from
        // the value passed in. The extra SQL from position 4 is appended verbatim after the join
        // conditions.
        ResultSet rs = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( ( ) -> st.executeQuery( query ) );
        if( pseudoUsername )
        {
            // Wraps the result set so the UserID column is mapped to pseudo user names, while
            // UsrID keeps the raw ID.
            return new UserNameMappingResultSet( rs, "UserID" );
        }
        else
        {
            return rs;
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean execute() throws SQLException
    {
        throw new SQLException( "not supported" );
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int executeUpdate() throws SQLException
    {
        throw new SQLException( "not supported" );
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "number so no injection possible" )
    public void close() throws SQLException
    {
        // Schliesse Statement
        if( st != null )
        {
            // Tabelle bereinigen
            try
            {
                // Removes the rows prepareSearch wrote for this search. A failure is logged, and
                // the statement is still closed. close does nothing here if executeQuery never
                // created a statement.
                st.execute( "DELETE FROM tblSearchresult WHERE SearchID = " + searchID );
            }
            catch( Throwable e )
            {
                HDLogger.error( e );
            }
            try
            {
                // Errors on close are ignored, since the search rows were already handled above.
                st.close();
            }
            catch( Throwable e )
            {
                // uninteressant
            }
        }
    }

}
