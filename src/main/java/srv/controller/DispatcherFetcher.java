/*
 * Builds grouped rows from a database result instead of from open orders. Each result row adds one
 * count to the group for the location ID in its fourth column, with no secondary attribute,
 * nothing unread and no highlight. Because getOrders returns an empty list and the super call
 * passes no workflows, the inherited constructor leaves the row list empty, so only the loop here
 * fills it.
 */
package srv.controller;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

import srv.controller.ticket.Auftrag;

public class DispatcherFetcher extends Fetcher {
    /**
     * Erzeugt einen neuen Fetcher, der die Eingaben ins Ticketsystem abarbeitet.
     */
    public DispatcherFetcher(ResultSet von_db) throws SQLException {
        super(null, null, null, null, null);
        // Spalte 4 enthält die ID des Standorts
        if (von_db.getMetaData().getColumnCount() < 4
                || von_db.getMetaData().getColumnType(4) != Types.INTEGER){
            throw new SQLException("While fetching the Disptcher Inquiries: "
                    + "There are not enough columns in the ResultSet or the datatype was wrong. "
                    + "Number of Columns:"+von_db.getMetaData().getColumnCount());
        }
        while (von_db.next()){
            Integer locationID = (Integer)von_db.getObject(4);
            if (locationID != null){
                LocationVO customer = LocationManager.getInstance().get(locationID);
                appendOrderDataToRows(customer, null, false, false, 0);
            } else {
                // All rows whose location is SQL NULL merge into one group under a placeholder
                // location with ID -1. Locations compare by ID, so this group sorts before any
                // non-negative location ID.
                appendOrderDataToRows(new LocationVO(-1, "", null, null, null, 0, false),
                        null, false, false, 0);
            }
        }
    }

    @Override
    protected List<Auftrag> getOrders(OpenOrderController ctrl) {
        return Collections.emptyList();
    }
}
