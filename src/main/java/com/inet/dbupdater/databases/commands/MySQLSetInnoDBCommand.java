/*
 * Switches one table's storage engine to InnoDB with a fixed ALTER TABLE statement run at
 * addstructure time. It takes no datasets: accepts always refuses and addDataset returns null.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;
import java.util.List;

/**
 * This command sets the storage engine of a table to InnoDB
 * 
 * 
 */
public class MySQLSetInnoDBCommand implements IComposedCommand{
	
	private final DatabaseInfos dbInfo;
	private final Node tableName;

	public MySQLSetInnoDBCommand(DatabaseInfos dbInfo, Node tableName){
		this.dbInfo = dbInfo;
		this.tableName = tableName;
	}

	@Override
	public int execute() throws SQLException {
		// A failure is logged and reported as 0 instead of being thrown, so the caller carries on.
		try {
			dbInfo.getDBConnection().executeUpdate("ALTER TABLE " + ((ISchemaNode)tableName).getSourceName(dbInfo)+" ENGINE = InnoDB");
			return 1;
		} catch (SQLException e) {
			Logger logger = LogManager.getLogger("DB Updater");
			logger.error("Set Engine to INNODB for " + tableName+".");
			logger.error(e);
			return 0;
		}
	}

	@Override
	public String getSqlStatement() {
		// Builds the same text as execute on each call, from the table's source name.
		return "ALTER TABLE " + ((ISchemaNode)tableName).getSourceName(dbInfo)+" ENGINE = InnoDB";
	}

	@Override
	public IDatabaseCommand.TIME getEvaluationTime() {
		return IDatabaseCommand.TIME.addstructure;
	}

	@Override
	public List<IComposedCommand> addDataset(Node element, ICommandFactory.COMMAND_TYPE action) throws SQLException {
		return null;
	}

	@Override
	public boolean accepts(Node element, ICommandFactory.COMMAND_TYPE action) {
		// Refuses every node, so the command's statement depends only on the table it was built
		// for.
		return false;
	}

}
