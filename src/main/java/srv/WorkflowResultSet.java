/*
 * Exposes an updatable, insert-only result set whose rows become workflow steps that are created
 * as new tickets under an existing master task. The constructor loads the master's tblBuendel and
 * tblAuftraege rows and rejects masters that fail its status, master-flag and workflow checks. It
 * also opens empty updatable result sets for tblRealisierung, tblWFaktiv and, when linking is on,
 * tblFreeLinks. Callers repeat moveToInsertRow, the update methods by column name, then insertRow,
 * once per step, and finish with close, which stamps the master with WFID and WFStartDate and
 * releases every statement.
 */
package srv;

import com.inet.helpdesk.core.swing.AbstractResultSet;
import com.inet.helpdesk.core.swing.MyResultSetMetaData;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.mail.AutoMailSender;

public class WorkflowResultSet extends AbstractResultSet {
	/**
	 * Column labels; a label's position plus one is its index into the row buffer, so Referenz1 is
	 * slot 1 and Referenz2 is slot 2, while slot 0 stays free for the generated ticket ID.
	 */
	static final String[] NAMES = new String[]{
		"Referenz1", "Referenz2", "Spaetestens", "ResID", "Status",
		"Betreff", "Auftrag", "html", "Kategorie", "PriID", "Kennung", "KlaID", "ItiID",
		"BunFeld1", "BunFeld2", "BunFeld3", "BunFeld4", "Deadline", "Sollzeit",
		"EmailEingang"
	};
	//  -----Referenz1-----Referenz2--Spaetestens--ResID-Status-
	private static final int[] TYPS =
	{
		Types.INTEGER,   Types.INTEGER, Types.TIMESTAMP, Types.INTEGER, Types.INTEGER,
		//     -----Betreff-----Auftrag------html---Kategorie---PriID-Kennung------KlaID---ItiID--
		Types.VARCHAR,   Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER,
		//    -BunFeld1---BunFeld2---BunFeld3---BunFeld4----------Deadline-------------Sollze-Email
		Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.INTEGER, Types.INTEGER
	};

	/**
	 * Row buffers of every step added so far; Referenz1 and Referenz2 hold a 1-based position in
	 * this list.
	 */
	private ArrayList<Object[]> steps;
	private int aufID;
	private int producer;
	private Number usrID;
	/**
	 * Buffer of the step currently being filled; null until the first moveToInsertRow and again
	 * after close.
	 */
	private Object[] values;
	private boolean autoLinking = false;
	private String wfName;
	// logged user name and email
	private String displayName;
	private String producerAddress;
	/**
	 * Taken once in the constructor and shared by every realisierung entry and by WFStartDate, so
	 * all steps of one run carry the same time.
	 */
	private Timestamp zeitpunkt;
	// DBStatements
	private Connection con;
	private Statement stBun = null;
	private Statement stAuf = null;
	private Statement stRea = null;
	private Statement stWf = null;
	private Statement stLink = null;
	private ResultSet rsBun = null;
	private ResultSet rsAuf = null;
	private ResultSet rsRea = null;
	private ResultSet rsWf = null;
	private ResultSet rsLink = null;

	@Override
	public int findColumn( String columnName ) throws SQLException {
		for( int i = 0; i < NAMES.length; i++ ) {
			if( columnName.equalsIgnoreCase( NAMES[i] ) ) {
				return i + 1;
			}
		}
		return -1;
	}

	@Override
	public void updateString( String columnName, String x )
		throws SQLException {
		updateString( findColumn( columnName ), x );
	}

	@Override
	public void updateString( int columnIndex, String x ) throws SQLException {
		// Each update method only stores into the current buffer; nothing reaches the database
		// until insertRow.
		values[ columnIndex ] = x;
	}

	@Override
	public void updateInt( String columnName, int x )
		throws SQLException {
		updateInt( findColumn( columnName ), x );
	}

	@Override
	public void updateInt( int columnIndex, int x ) throws SQLException {
		values[ columnIndex ] = x;
	}

	@Override
	public void updateObject( String columnName, Object x )
		throws SQLException {
		updateObject( findColumn( columnName ), x );
	}

	@Override
	public void updateObject( int columnIndex, Object x ) throws SQLException {
		values[ columnIndex ] = x;
	}

	@Override
	public void updateTimestamp( String columnName, Timestamp x )
		throws SQLException {
		updateTimestamp( findColumn( columnName ), x );
	}

	@Override
	public void updateTimestamp( int columnIndex, Timestamp x )
		throws SQLException {
		values[ columnIndex ] = x;
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		// Allocates NAMES.length + 1 slots so 1-based indexes fit directly, and appends the buffer
		// at once, so this step's position in steps is fixed before insertRow.
		steps.add( values = new Object[ NAMES.length + 1 ] );
	}

	private Object updateData( ResultSet rs, String columnName ) throws SQLException {
		return updateData( rs, columnName, columnName );
	}

	/**
	 * Copies a buffered value into a column of the target row that may be named differently, e.g.
	 * label "html" written to column "ishtml", and returns it so callers can inspect it, as
	 * insertRow does with Status.
	 */
	private Object updateData( ResultSet rs, String coulmnLable, String columnName ) throws SQLException {
		Object obj = values[ findColumn( coulmnLable ) ];
		rs.updateObject( columnName, obj );
		return obj;
	}

	@SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQL query is build with hard coded values. No user input available, therefore no " +
		"SQL injection is possible.")
	public WorkflowResultSet( Connection con, Number usrID, int aufID, int linking, String wfName, String inputTyp, int producer, String displayName, String producerAddress )
		throws SQLException {
		this.wfName = wfName;
		this.usrID = usrID;
		this.aufID = aufID;
		this.con = con;
		this.displayName = displayName;
		this.producerAddress = producerAddress;
		this.producer = producer;
		// Scroll-sensitive, updatable statements are required because rows are later added through
		// moveToInsertRow and insertRow on these result sets.
		zeitpunkt = new Timestamp( System.currentTimeMillis() );
		steps = new ArrayList<>();
		stBun = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
		rsBun = stBun.executeQuery( "Select * From tblBuendel Where BunID = " + aufID );
		stAuf = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
		rsAuf = stAuf.executeQuery( "SELECT * FROM tblAuftraege WHERE AufID = " + aufID );
		rsBun.next();
		rsAuf.next();
		int status = rsBun.getInt( "Status" );
		Object wfid = rsAuf.getObject( "WFID" );
		// Rejects a master whose status is outside 100..299, that is not flagged Master, or that
		// already has a positive WFID; close sets that WFID, so one master cannot start a second
		// run.
		if( status < 100 || status > 299 || rsAuf.getInt( "Master" ) == 0
			|| (wfid != null && ( (Number)wfid ).intValue() > 0) ) {
			// Closes the already opened result sets and statements before throwing, since the
			// caller gets no object to close.
			try {
				rsBun.close();
			}
			catch( Throwable ignored ) {
			}
			try {
				stBun.close();
			}
			catch( Throwable ignored ) {
			}
			try {
				rsAuf.close();
			}
			catch( Throwable ignored ) {
			}
			try {
				stAuf.close();
			}
			catch( Throwable ignored ) {
			}
			throw new SQLException( "Execution of workflow failed(invalid data)!" );
		}
		stRea = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
		// The 1 = 0 condition returns no rows; the result set only supplies the table's column
		// layout for inserts.
		rsRea = stRea.executeQuery( "SELECT * FROM tblRealisierung WHERE 1 = 0" );
		stWf = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
		rsWf = stWf.executeQuery( "SELECT * FROM tblWFaktiv WHERE 1 = 0" );
		autoLinking = (linking > 0);
		if( autoLinking ) {
			stLink = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
			rsLink = stLink.executeQuery( "SELECT * FROM tblFreeLinks WHERE 1 = 0" );
		}
	}

	@Override
	public void insertRow() throws SQLException {
		rsBun.moveToInsertRow();
		// One generated ID serves as both BunID and AufID of the new step.
		int ticketId = TicketManipulatorBackdoor.getBackdoor().getIDGenerator().generateNewTicketID();
		rsBun.updateInt( "BunID", ticketId );
		// Status must have been set on the row; its value later decides whether authorisation,
		// mail and notification run.
		int status = ( (Number)updateData( rsBun, "Status" ) ).intValue();
		updateData( rsBun, "BunFeld1" );
		updateData( rsBun, "BunFeld2" );
		updateData( rsBun, "BunFeld3" );
		updateData( rsBun, "BunFeld4" );
		updateData( rsBun, "Sollzeit" );
		rsBun.updateString( "Bearbeiter", displayName );
		rsBun.updateInt( "LastEditorID", producer);
		rsBun.updateInt( "Anlagen", 0 );
		rsBun.insertRow();
		// Stores the new ID in slot 0 so later steps that reference this one can read it as their
		// predecessor.
		values[ 0 ] = new Integer( ticketId );
		// The returned entry ID is written as AnfReaID of the new task row below.
		int reaID = ServerUtilities.addRealisierung( con, rsRea, ticketId, ticketId, -8, zeitpunkt,
			 Integer.valueOf( producer), displayName, null, null, null, null, 0, null, 0, "\"" + wfName + "\" eingeleitet" );
		rsAuf.moveToInsertRow();
		rsAuf.updateObject( "UsrID", usrID );
		rsAuf.updateInt( "BunID", ticketId );
		rsAuf.updateInt( "AufID", ticketId );
		rsAuf.updateInt( "WFID", aufID );
		rsAuf.updateInt( "AnfReaID", reaID );
		updateData( rsAuf,  "ResID" );
		updateData( rsAuf, "KlaID" );
		updateData( rsAuf, "PriID" );
		updateData( rsAuf, "ItiID" );
		updateData( rsAuf, "Auftrag" );
		updateData( rsAuf, "html", "ishtml" );
		updateData( rsAuf, "Kategorie", "BetID" );
		updateData( rsAuf, "Betreff", "DerBetreff" );
		updateData( rsAuf, "Kennung", "spezFeld" );
		updateData( rsAuf, "Deadline", "DeadlineZeit" );
		updateData( rsAuf, "EmailEingang" );
		rsAuf.updateInt( "Master", 1 );
		// For a status of 100 or more an extra realisierung entry is added and its ID stored as
		// AutorisierenReaID.
		if( status > 99 ) {
			int reaId = ServerUtilities.addRealisierung( con, rsRea, ticketId, ticketId,
				5, zeitpunkt, Integer.valueOf( producer ), displayName, null, null, null, null,
				0, null, 0, null );
			rsAuf.updateInt( "AutorisierenReaID", reaId );
		}
		rsAuf.insertRow();
		rsWf.moveToInsertRow();
		rsWf.updateInt( "HauptAuftrag", aufID );
		rsWf.updateInt( "TeilAuftrag", ticketId );
		// Referenz1 must be set; a value of 0 or less means no predecessor, while e.g. 2 puts the
		// ID of the second inserted step into Ende1.
		int ref = ((Number)values[ 1 ]).intValue();
		if( ref > 0 ) {
			Object[] formerStep = steps.get( ref - 1 );
			rsWf.updateObject( "Ende1", formerStep[ 0 ] );
		}
		ref = ((Number)values[ 2 ]).intValue();
		if( ref > 0 ) {
			Object[] formerStep = steps.get( ref - 1 );
			rsWf.updateObject( "Ende2", formerStep[ 0 ] );
		}
		updateData( rsWf, "Spaetestens" );
		rsWf.updateString( "WFName", wfName );
		rsWf.insertRow();
		// Links master and step in both directions, one row each.
		if( autoLinking ) {
			rsLink.moveToInsertRow();
			rsLink.updateInt( "FromAufID", aufID );
			rsLink.updateInt( "ToAufID", ticketId );
			rsLink.insertRow();
			rsLink.moveToInsertRow();
			rsLink.updateInt( "FromAufID", ticketId );
			rsLink.updateInt( "ToAufID", aufID );
			rsLink.insertRow();
		}

		// Runs the creation notification as the producer's user account.
		try( UserAccountScope scope = UserAccountScope.create(HDUsersAndGroups.getUserAccount(producer).getID()) ) {
			TicketManipulatorBackdoor.getBackdoor().notifyNewTicketCreatedUpdateSearchIndexAfterwardsAndSendEvent( ticketId );
		}

		if( status > 99 ) {
			// Mail and resource notification run only for steps created with a status of 100 or
			// more, matching the authorisation branch above.
			AutoMailSender.sendIfNeeded( ticketId, 9, producerAddress );
			ServerUtilities.getOpenOrderController().notifyResourceIfNeeded( ticketId, 9, producer );
		}
	}

	@Override
	public void close() throws SQLException {
		// Sets the master's WFID to its own AufID, which marks it as having a workflow and blocks
		// any later constructor on it.
		final String sql = "UPDATE tblAuftraege SET WFID = ?, WFStartDate = ? WHERE AufID = ?";
		try( UserAccountScope scope = UserAccountScope.create(HDUsersAndGroups.getUserAccount(producer).getID());
			  PreparedStatement pstm = con.prepareStatement(sql)
		){
			// The update runs inside the callback so the search index update and event follow the
			// write.
			TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent(aufID, () -> {
				pstm.setInt( 1, aufID );
				pstm.setTimestamp( 2, zeitpunkt );
				pstm.setInt( 3, aufID );
				pstm.executeUpdate();
				return null;
			});
		}
		// Each close is guarded separately so one failure does not leave the remaining statements
		// open.
		try {
			rsBun.close();
		}
		catch( Throwable ignored ) {
		}
		try {
			stBun.close();
		}
		catch( Throwable ignored ) {
		}
		try {
			rsAuf.close();
		}
		catch( Throwable ignored ) {
		}
		try {
			stAuf.close();
		}
		catch( Throwable ignored ) {
		}
		try {
			rsRea.close();
		}
		catch( Throwable ignored ) {
		}
		try {
			stRea.close();
		}
		catch( Throwable ignored ) {
		}
		try {
			rsWf.close();
		}
		catch( Throwable ignored ) {
		}
		try {
			stWf.close();
		}
		catch( Throwable ignored ) {
		}
		// The link statement exists only when linking was requested.
		if( autoLinking ) {
			try {
				rsLink.close();
			}
			catch( Throwable ignored ) {
			}
			try {
				stLink.close();
			}
			catch( Throwable ignored ) {
			}
		}
		// Clears the buffer; update calls after close fail.
		values = null;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return new MyResultSetMetaData( TYPS, NAMES );
	}
}
