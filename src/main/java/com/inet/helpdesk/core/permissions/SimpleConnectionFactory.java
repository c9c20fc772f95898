/*
 * Supplies JDBC connections on demand and may throw SQLException.
 */
package com.inet.helpdesk.core.permissions;

import java.sql.Connection;
import java.sql.SQLException;

public interface SimpleConnectionFactory {

    Connection getConnection() throws SQLException;

}
