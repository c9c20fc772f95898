/*
 * Writes a MySQL primary key clause for an index node: "CONSTRAINT <quoted column name> PRIMARY
 * KEY ". The name and table-target printers are overridden to write nothing, and accepts admits
 * only index nodes whose index_name is PRIMARY.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;

/**
 * Create a primary index
 * 
 * 
 */
public class MySQLCreatePrimaryIndexCommand extends DefaultCreateIndexCommand {
	
	private IDatabaseInfos dbInfos;

	/**
	 * Create the primary index in table columns
	 * 
	 * @param dbInfos the database informations
	 */
	public MySQLCreatePrimaryIndexCommand(DatabaseInfos dbInfos) {
		super(dbInfos, null);
		this.dbInfos = dbInfos;
	}

	@Override
	public int execute() throws SQLException {
		return super.execute();
	}
	
	@Override
	public void printCreatePrefix(Node element, StringBuilder b) {
		b.append("CONSTRAINT ");
		// The constraint is named after the node's column_name parameter, quoted by dbInfos.
		b.append(dbInfos.getQuote(element.getParameter(IDatabaseInfos.COLUMN_PARAM.column_name.name())));
		b.append(" PRIMARY KEY ");
	}

	@Override
	public void printName(Node element, StringBuilder b) {
	}

	@Override
	public void printTableTarget(Node element, StringBuilder b) {
	}
	
	@Override
	public boolean accepts(Node element, ICommandFactory.COMMAND_TYPE action) {
		if (element.getName() == NodeFactory.TAG.index) {
			// Matched case-insensitively here, while the factory selects this command only for the
			// exact name "PRIMARY".
			if ("PRIMARY".equalsIgnoreCase(element.getAttributeMap().get(IDatabaseInfos.INDEX_PARAM.index_name))) {
				return true;
			}
		}
		return false;
	}

}
