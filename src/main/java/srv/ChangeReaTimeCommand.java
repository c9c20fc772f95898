package srv;

import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Server process:<br>
 * Changes the start time, end time, billing resource and hourly rate of a realisation entry of a ticket.
 * For the action with the id 4 the request date of the ticket is set to the new start time, otherwise the
 * processing time of the ticket is recalculated.
 */
public class ChangeReaTimeCommand extends AbstractJavaCommand {
	protected static final String UPDATE_REA_STATEMENT = "UPDATE tblRealisierung SET StartZeit = ?, EndZeit = ?, RessID = ?, Stundensatz = ? WHERE ReaID = ?";
	protected static final String UPDATE_TICKET_STATEMENT = "UPDATE tblBuendel SET AnfrageDatum = ? WHERE BunID = ?";

	protected ChangeReaTimeCommand( Connection con ){
		super( con );
	}

	@Override
	public int executeUpdate() throws SQLException{
		throw new SQLException( "not supported" );
	}

	@Override
	public boolean execute() throws SQLException{
		return TicketManipulatorBackdoor.getBackdoor()
		.updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( getIntValueForKey( "TicketID", -1 ), () -> {
			try (PreparedStatement pst = getConnection().prepareStatement( UPDATE_REA_STATEMENT );) {
				pst.setObject( 1, get( "From" ) );
				pst.setObject( 2, get( "To" ) );
				// BillingResource and ReaID default to 0 when absent.
				pst.setInt( 3, getIntValueForKey( "BillingResource", 0 ) );
				pst.setObject( 4, get( "HourlyRate" ) );
				pst.setInt( 5, getIntValueForKey( "ReaID", 0 ) );
				pst.execute();
				int aktion = getIntValueForKey( "AktID", 0 );
				// With AktID 4 the ticket's request date follows the new start time; otherwise the
				// processing time is recalculated.
				if ( aktion == 4 ) {
					try (PreparedStatement pstBundle = getConnection().prepareStatement( UPDATE_TICKET_STATEMENT )){
						pstBundle.setObject( 1, get( "From" ) );
						pstBundle.setObject( 2, get( "TicketID" ) );
						pstBundle.execute();
					}
				} else {
					ServerUtilities.calculateProcessingTime( getConnection(), getIntValueForKey( "TicketID", 0 ) );
				}
			}
			// Returns true even when no row matched.
			return true;
		} );
	}

	@Override
	public ResultSet executeQuery() throws SQLException{
		throw new SQLException( "not supported" );
	}
}
