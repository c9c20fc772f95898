package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.IDatabaseInfos;

/**
 * MySQL command syntax for SQL operations.
 *  
 *
 */
public class MySQLCommandSyntax extends DefaultCommandSyntax {
	
	public MySQLCommandSyntax(IDatabaseInfos targetDB) {
		super(targetDB);
	}

	@Override
	public boolean useTableNameOnDropIndex() {
		// Needed because MySQL drops an index with ALTER TABLE ... DROP INDEX on the table, not
		// with a standalone DROP INDEX.
		return true;
	}
	/** MySQL uses FOREIGN KEY to drop foreign keys */	
	@Override
	public String getDropNameOnDropForeignKey() {
		return "FOREIGN KEY";
	}
	@Override
	public String getDropNameOnDropIndex() {
		return "INDEX";
	}	
}
