package com.inet.helpdesk.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Updates processStartDate field in database
 */
public class ProcessStartDateUpdater {

    /**
     * Sets processStartDate to current date if ticket became process ticket.
     * 
     * @param con connection
     * @param ticketID ticket ID
     * @throws SQLException when something goes wrong while performing database interactions
     */
    public void updateProcessStartDateIfRequired( Connection con, int ticketID ) throws SQLException
    {
        // Rows whose ProID is not above 0 are left untouched, so for a ticket that is not a
        // process ticket the update changes nothing.
        String sql = "UPDATE tblBuendel SET ProcessStartDate = ? WHERE BunID = ? AND ProID > 0 AND ProcessStartDate IS NULL";

        try( PreparedStatement pstm = con.prepareStatement( sql ) )
        {
            // The time is taken from the application clock rather than the database clock, and
            // an earlier start date is kept.
            pstm.setTimestamp( 1, new Timestamp( System.currentTimeMillis() ) );
            pstm.setInt( 2, ticketID );
            pstm.executeUpdate();
        }
    }
}
