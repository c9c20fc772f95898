/*
 * Picks MySQL-specific command classes for certain action, type and purpose combinations and hands
 * every other request to the default factory. The constructor installs a MySQLCommandSyntax, and
 * getSyntax then passes it to the commands created here.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * MySQL specific command factory.
 *  
 *
 */
public class MySQLCommandFactory extends DefaultCommandFactory {

	private DatabaseInfos dbInfo;

	public MySQLCommandFactory(DatabaseInfos dbInfo) {
		super(dbInfo);
		this.dbInfo = dbInfo;
		// Replacing the syntax here makes every later getSyntax call, including those in the
		// parent factory, return MySQL syntax.
		setSyntax(new MySQLCommandSyntax(dbInfo));
	}
	
	@Override
	public IComposedCommand getCommand(ICommandFactory.COMMAND_TYPE action, NodeFactory.TAG type, IDatabaseCommand.TIME purpose, Node containerNode, String name) {
		if (action == ICommandFactory.COMMAND_TYPE.create) {
			if (type == NodeFactory.TAG.table) {
				return new MySQLCreateTableCommand(dbInfo, getSyntax(), containerNode);
			} else if (type == NodeFactory.TAG.index && name != null && name.equals("PRIMARY")) {
				return new MySQLCreatePrimaryIndexCommand(dbInfo);
			} else if (type == NodeFactory.TAG.database) {
				return new MySQLCreateDatabaseCommand(dbInfo, containerNode);
			}
		} else if (action == ICommandFactory.COMMAND_TYPE.alter) {
			// Column alteration is MySQL-specific only at alterstructure time; other purposes fall
			// through.
			if (type == NodeFactory.TAG.column && purpose == IDatabaseCommand.TIME.alterstructure) {
				return new MySQLAlterColumnCommand(dbInfo, getSyntax(), containerNode);
			}else if (type == NodeFactory.TAG.index) {
				// A PRIMARY index added at addstructure or addreferences time uses the dedicated
				// add-primary command.
				if ((purpose == IDatabaseCommand.TIME.addstructure||purpose == IDatabaseCommand.TIME.addreferences) && name != null && name.equals("PRIMARY")) {
				  return new MySQLAddPrimaryCommand(dbInfo, containerNode);
				} else
				if (purpose == IDatabaseCommand.TIME.dropstructure||purpose == IDatabaseCommand.TIME.dropreferences) {
					// MySQL drop index must call special syntax
					return new MySQLAlterDropCommand(dbInfo, getSyntax(), containerNode);					
				}
			}
		}
		// Every combination not matched above is resolved by the parent factory.
		return super.getCommand(action, type, purpose, containerNode, name);
	}

	@Override
	public IComposedCommand getPresetCommand(String command, boolean isUpdate, IDatabaseCommand.TIME execTime, boolean mayFail, boolean distinct) {
		// When distinct is set, the command text itself is passed as the last argument; otherwise
		// null.
		return new DefaultSimpleCommand(command, dbInfo, isUpdate, execTime, mayFail, distinct?command:null);
	}

}
