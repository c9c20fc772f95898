package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;

/**
 * Creation of a MySQL database
 *  
 *
 */
public class MySQLCreateDatabaseCommand extends DefaultCreateDatabaseCommand {
	
	/**
	 * A database name containing any of these characters is refused in the constructor, before any
	 * SQL is run.
	 */
	private static final char[] INVALID_CHARS = new char[]{'.', '/', '\\', '\0'}; // '\0' is the null character
	
	/**
	 * Create a new command with all target information
	 * 
	 * @param dbInfo      the database informations
	 * @param databaseNode the node with the database informations
	 */
	public MySQLCreateDatabaseCommand(DatabaseInfos dbInfo, Node databaseNode) {
		super(dbInfo, databaseNode);
		String dbName = dbInfo.getDBConnection().getDatabaseName();
		for (char c : INVALID_CHARS) {
			int index = dbName.indexOf(c);
			if(index >= 0){
				// Example: for the name "a.b" this fails with character '.' at index 1.
				throw new IllegalArgumentException("Illegal character '" + c + "' at index " + index + " in database name '" + dbName + "'");
			}
		}
	}

	@Override
	protected void createDBUser(DatabaseInfos dbInfo, String accountUser, String accountPassword) throws SQLException {
		// Doubles backslashes and single quotes so the values fit inside the single-quoted
		// literals below.
		String user = escapeLiteral(accountUser);
		String password = escapeLiteral(accountPassword);
		try {
			dbInfo.getDBConnection().executeUpdate(String.format("CREATE USER '%s'@'localhost' IDENTIFIED BY '%s'", user, password));
			// The user is created for both localhost and any host ('%' written as %% for
			// String.format); both need to exist for local and remote logins.
			dbInfo.getDBConnection().executeUpdate(String.format("CREATE USER '%s'@'%%' IDENTIFIED BY '%s'", user, password));
		} catch (SQLException ex) {
			// MySql throws SQL exception if the user already exist
			if (ex.getMessage().contains("CREATE USER failed") || ex.toString().contains("CREATE USER failed")
					|| ex.getCause()!=null && ex.getCause().getMessage().contains("CREATE USER failed")) {
				logger.debug(String.format("Login %s already exist - no problem, but if the password is different, then you cannot connect after update.", accountUser));
			} else {
				throw ex;
			}
		}
		String dbName = "`" + dbInfo.getDBConnection().getDatabaseName().replace("`", "``") + "`";
		dbInfo.getDBConnection().executeUpdate(String.format("GRANT ALL PRIVILEGES ON %s.* TO '%s'@'localhost'", dbName, user));
		dbInfo.getDBConnection().executeUpdate(String.format("GRANT ALL PRIVILEGES ON %s.* TO '%s'@'%%'", dbName, user));
		// Reloads the grant tables so the new privileges take effect right away.
		dbInfo.getDBConnection().execute(String.format("FLUSH PRIVILEGES"));
	}

	/**
	 * Escapes a value for use inside a single quoted SQL string literal.
	 * 
	 * @param value the value, can be null
	 * @return the escaped value or null
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
