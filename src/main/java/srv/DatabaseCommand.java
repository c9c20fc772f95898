package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.SwingClientQuickTicketResultSetGenerator;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.ticketmanager.adapt.UpdateCategoryResultSet;
import com.inet.helpdesk.ticketmanager.adapt.UpdateTicketResultSet;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JavaCommand;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Server process:<br>
 * Executes the SWING client SQL statements on the server with the given connection.
 */
public class DatabaseCommand extends JavaCommand {

	/**
	 * The type selects the keyword put before the SQL in setString and the index shift: 4 slots
	 * for UPDATE, 3 for SELECT and DELETE.
	 */
	public static final int UPDATE_COMMAND = 1;

	public static final int SELECT_COMMAND = 2;

	public static final int DELETE_COMMAND = 3;

	private int typ;

	private int rsTyp;

	private int rsConc;

	private PreparedStatement pst;

	private Connection con;

	private String sql;

	/**
	 * Meta parameters are captured instead of bound: index 2 ticket id, 3 user id, 4 quick ticket
	 * id as int or update text flag as boolean.
	 */
	private int ticketIdParameter;

	private int userIdParameter;

	private int quiIdParameter;

	private boolean updateTicketText;

	/**
	 * 
	 * @param con
	 *            the connection to the server database
	 * @param executeTyp
	 *            store the statement an use the update(), select() or delete() methods
	 * @param rsType
	 *            the type of the result set (ResultSet.TYPE_...)
	 * @param rsConcur
	 *            the concurrency type of the result set (ResultSet.CONC_...)
	 */
	public DatabaseCommand( Connection con, int executeTyp, int rsType, int rsConcur ){
		this.rsTyp = rsType;
		this.rsConc = rsConcur;
		this.typ = executeTyp;
		this.con = con;
	}

	/**
	 * the same as constructor with a default result set type with ResultSet.TYPE_FORWARD_ONLY and result set concurrency
	 * ResultSet.CONCUR_READ_ONLY
	 * 
	 * @param con
	 *            the connection to the server database
	 * @param executeTyp
	 *            store the statement an use the update(), select() or delete() methods
	 */
	public DatabaseCommand( Connection con, int executeTyp ){
		// -1 marks "not given", so setString prepares the statement without a result set type and
		// concurrency.
		this( con, executeTyp, -1, -1 );
	}

	/**
	 * Used to prepare the statement
	 * If pos = 1, the string contains the sql statement. Positions 2 and 3 are reserved for the
	 * ticket id and the user id and can not be set as string.
	 */
	@SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "this methode should set a statement value")
	@Override
	public void setString( int pos, String s ) throws SQLException{
		// Index 1 carries the SQL without its leading keyword. It must come before every other
		// parameter, since all other setters bind to pst, which is null until then.
		if ( pos == 1 ) {
			if ( this.typ == SELECT_COMMAND ) {
				this.sql = "SELECT " + s;
			} else if ( this.typ == DELETE_COMMAND ) {
				this.sql = "DELETE " + s;
			} else {
				this.sql = "UPDATE " + s;
			}

			// this is the old style swing client sql. modify it to include the userId
			if ( sql.equalsIgnoreCase( "SELECT * from tblUser WHERE UsrId = ?" ) ) {
				sql = "SELECT tblUser.*, tblUser.UsrId as UserID FROM tblUser WHERE tblUser.UsrId = ?";
			}

			if ( rsTyp != -1 ) {
				this.pst = this.con.prepareStatement( this.sql, rsTyp, rsConc );
			} else {
				this.pst = this.con.prepareStatement( this.sql );
			}
			HDLogger.debug( "[Swing] prepare statement for: " + sql );
		} else if ( pos == 2 ) {
			// Indexes 2 and 3 are accepted only through setInt.
			throw new IllegalArgumentException( "must be the ticketId!" );
		} else if ( pos == 3 ) { //this is the userId for user manipulation!
			throw new IllegalArgumentException( "must be the userId!" );
		} else {
			this.pst.setString( shiftIndex( pos ), s );
		}
	}

	/**
	 * See {@link #setString(int, String)}
	 */
	public void setString( int pos, Object obj ) throws SQLException{
		// Binds without the index checks of setString(int, String). A null object binds SQL NULL.
		this.pst.setString( shiftIndex( pos ), obj != null ? obj.toString() : null );
	}

	/**
	 * Standardumsetzung auf primitive Datentypen
	 */
	@Override
	public void setBigDecimal( int pos, BigDecimal bi ) throws SQLException{
		this.pst.setBigDecimal( shiftIndex( pos ), bi );
	}

	/**
	 * Standardumsetzung auf primitive Datentypen
	 */
	@Override
	public void setByte( int pos, byte by ) throws SQLException{
		this.pst.setByte( shiftIndex( pos ), by );
	}

	/**
	 * Standardumsetzung auf primitive Datentypen
	 */
	@Override
	public void setLong( int pos, long lo ) throws SQLException{
		this.pst.setLong( shiftIndex( pos ), lo );
	}

	/**
	 * Standardumsetzung auf primitive Datentypen
	 */
	@Override
	public void setInt( int pos, int i ) throws SQLException{
		if ( pos == 2 ) {
			//ticket id
			this.ticketIdParameter = i;
			return;
		}
		if ( pos == 3 ) {
			//user id
			this.userIdParameter = i;
			return;
		}
		// The quick ticket id is stored and is also bound at its shifted index.
		if ( pos == 4 ) {
			//QuiId
			this.quiIdParameter = i;
		}
		this.pst.setInt( shiftIndex( pos ), i );
	}

	/**
	 * Skips the meta slots. Example: caller index 5 becomes statement index 2 for SELECT or DELETE
	 * and 1 for UPDATE.
	 */
	private int shiftIndex( int pos ) {
		if ( this.typ != UPDATE_COMMAND ) {
			return pos - 3;
		} else {
			return pos - 4;
		}
	}

	/**
	 * Standardumsetzung auf primitive Datentypen
	 */
	@Override
	public void setDouble( int pos, double d ) throws SQLException{
		int index = shiftIndex( pos );
		// An index shifted to 0 or below is a meta slot and is dropped instead of bound.
		if ( index > 0 ) {
			this.pst.setDouble( shiftIndex( pos ), d );
		}
	}

	/**
	 * Standardumsetzung auf primitive Datentypen
	 */
	@Override
	public void setObject( int pos, Object obj ) throws SQLException{
		int index = shiftIndex( pos );
		if ( index > 0 ) {
			this.pst.setObject( shiftIndex( pos ), obj );
		}
	}

	/**
	 * Standardumsetzung auf primitive Datentypen
	 */
	@Override
	public void setTimestamp( int pos, Timestamp fecha ) throws SQLException{
		int index = shiftIndex( pos );
		if ( index > 0 ) {
			this.pst.setTimestamp( shiftIndex( pos ), fecha );
		}
	}

	/**
	 * Standardumsetzung auf primitive Datentypen
	 */
	@Override
	public void setDate( int pos, Date d ) throws SQLException{
		int index = shiftIndex( pos );
		if ( index > 0 ) {
			this.pst.setDate( shiftIndex( pos ), d );
		}
	}

	/**
	 * Standardumsetzung auf primitive Datentypen
	 */
	@Override
	public void setBoolean( int pos, boolean bo ) throws SQLException{
		// For every command type a boolean at index 4 is the update text flag and is never bound.
		if ( pos == 4 ) {
			// set the update ticket text flag
			this.updateTicketText = bo;
			return;
		}
		int index = shiftIndex( pos );
		if ( index > 0 ) {
			this.pst.setBoolean( shiftIndex( pos ), bo );
		}
	}

	@Override
	public ResultSet executeQuery() throws SQLException{
		try {
			// Case-sensitive match on the whole statement including the prefix. The plugin answers
			// it with quiIdParameter, so setInt(4, ...) must have been called.
			if ( this.sql.equals( "SELECT * FROM tblQuickTicket WHERE QuiID = ?" ) ) {
				// the quick ticket is provided by the plugin instead of the database query
				return ServerPluginManager.getInstance().getSingleInstance( SwingClientQuickTicketResultSetGenerator.class ).getQuickTicketById( this.quiIdParameter );
			}

			ResultSet rs = DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( () -> {
				// the old swing client needs the mapping of UsrId -> UserId...
				if ( sql.contains( "UsrId as UserID" ) ) {
					return new UserNameMappingResultSet( this.pst.executeQuery(), "UserID" );
				}
				return this.pst.executeQuery();
			} );

			// wrap the result set for ticket and category tables
			if ( this.sql.toLowerCase().contains( "tblauftraege" ) || this.sql.toLowerCase().contains( "tblbuendel" ) ) {
				return new UpdateTicketResultSet( rs, this.ticketIdParameter );
			} else if ( this.sql.toLowerCase().contains( "tblbetreffs" ) ) {
				return new UpdateCategoryResultSet( rs );
			}
			return rs;
		} catch ( SQLException er ) {
			// The SQL is logged at debug level and the exception is rethrown unchanged.
			HDLogger.debug( this.sql );
			throw er;
		}
	}

	@Override
	public boolean execute() throws SQLException{
		// pst exists only after setString with index 1.
		if ( this.pst == null ) {
			throw new IllegalStateException( "!!" );
		}

		// A ticket id of 0 or below, including the unset default, runs the statement directly. A
		// statement that looks like a ticket update is refused instead.
		if ( this.ticketIdParameter <= 0 ) {
			if ( sqlSeemsToUpdateTicket() ) {
				throw new IllegalArgumentException( "Must provide a ticketid when updating a ticket! Like this: pst.setInt( UpdateCommandConstants.META_UPDATE_PARAMETER_TICKETID, ticketId );" );
			}

			try {
				//ensure connection is back if transient
				return DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( () -> {
					return this.pst.execute();
				} );
			} catch ( SQLException er ) {
				HDLogger.debug( this.sql );
				throw er;
			}
		} else {
			// we want to update a ticket...
			try (UserAccountScope scope = UserAccountScope.create( HDUsersAndGroups.getUserAccount( this.userIdParameter ).getID() ) ){
				return TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( this.ticketIdParameter ,this.updateTicketText, () -> {
					try {
						//ensure connection is back if transient
						return DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( () -> {
							return this.pst.execute();
						} );
					} catch ( SQLException er ) {
						HDLogger.debug( this.sql );
						throw er;
					}
				} );
			}
		}
	}

	private boolean sqlSeemsToUpdateTicket() {
		String lowerCase = this.sql.toLowerCase();
		// Only these four substrings count, compared case-insensitively.
		return lowerCase.contains( "aufid =" ) || lowerCase.contains( "bunid =" ) || lowerCase.contains( "aufid=" ) || lowerCase.contains( "bunid=" );
	}

	/**
	 * Execute the PreparedStatement.
	 */
	@Override
	public int executeUpdate() throws SQLException{
		if ( this.ticketIdParameter <= 0 ) {
			if ( sqlSeemsToUpdateTicket() ) {
				throw new IllegalArgumentException( "Must provide a ticketid when updating a ticket! Like this: pst.setInt( UpdateCommandConstants.META_UPDATE_PARAMETER_TICKETID, ticketId );" );
			}

			try {
				//ensure connection is back if transient
				return DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( () -> {
					return this.pst.executeUpdate();
				} );
			} catch ( SQLException er ) {
				HDLogger.debug( this.sql );
				throw er;
			}
		}

		try (UserAccountScope scope = UserAccountScope.create( HDUsersAndGroups.getUserAccount( this.userIdParameter ).getID() )) {
			// we want to update a ticket...
			return TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( this.ticketIdParameter , this.updateTicketText, () -> {
				try {
					return this.pst.executeUpdate();
				} catch ( SQLException er ) {
					HDLogger.debug( this.sql );
					throw er;
				}
			} );
		}

	}

	@Override
	public void close() throws SQLException{
		// pst stays null when index 1 was never set.
		if ( this.pst != null ) {
			this.pst.close();
		}
	}

}
