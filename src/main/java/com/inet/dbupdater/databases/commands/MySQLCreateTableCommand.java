package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

/**
 * MySQL table creation
 * 
 * 
 */
public class MySQLCreateTableCommand extends DefaultCreateTableCommand {

	/**
	 * Create the command with all target information
	 * 
	 * @param dbInfo the database informations
	 * @param syntax the command syntax
	 * @param tableNode the table node
	 */
	public MySQLCreateTableCommand(DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableNode) {
		super(dbInfo, syntax, tableNode);
	}

	@Override
	public String getSqlStatement() {
		// Every new table is created with the InnoDB engine.
		return super.getSqlStatement() + " ENGINE=INNODB";
	}

}
