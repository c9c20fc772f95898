package com.inet.helpdesk.core.data;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * Callback class for the reopening of tickets.
 *
 * @deprecated
 */
@Deprecated
public interface ReactivationListener
{

    /**
     * This method is invoked when a ticket is re-openend.
     *
     * @param con an active {@link Connection} with transaction support
     * @param ticketId the id of the ticket that's re-opened
     * @param dataSetter an optional BiConsumer to add the first argument, dbdata_id, as part of query and the second
     *            one, for the field value to set, as a prepared statement parameter.
     * @throws SQLException in case a database error occurs
     */
    void ticketReactivated( Connection con, int ticketId, @Nullable BiConsumer<Integer, String> dataSetter )
            throws SQLException;
}
