package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A special drop command for dropping keys in MySQL. It tries to fix the problem that you cannot drop keys on indices which
 * are bound to foreign keys. For this a special behavior is tested if necessary.
 *  
 *
 */
public class MySQLAlterDropCommand extends DefaultAlterDropCommand {
	
	private DatabaseInfos dbInfo;
	private final DefaultCommandSyntax syntax;
	private boolean skip = false;

	protected MySQLAlterDropCommand(DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName) {
		super(dbInfo, syntax, tableName);
		this.syntax = syntax;
		this.dbInfo = dbInfo;

	}

	@Override
	public List<IComposedCommand> addDataset(Node element, ICommandFactory.COMMAND_TYPE action) throws SQLException {
		if(getSqlStatement() != null){
			return null;
		}
		super.addDataset(element, action);
		// Only an index that exists in the source schema can be bound to a foreign key, so only
		// those are checked.
		if (element.getName() == NodeFactory.TAG.index && element.getDiffSource() != null) {
			Node dependentReference = getReferenceBind(element);
			if (dependentReference == null) {
				return null;
			}
			// When the reference already has the index's name, nothing is done: the drop is marked
			// as skipped and execute reports success without running SQL.
			if (element.getParameter(IDatabaseInfos.INDEX_PARAM.index_name.name()).equals(dependentReference.getParameter(IDatabaseInfos.REFERENCE_PARAM.fk_name.name()))) {
				// already fixed
				skip = true;
				return null;
			}
			// fix it from the begin of the list
			for (Node index : element.getParent().getChildren(NodeFactory.TAG.index)) {
				if (index == element) {
					break;
				}
				if (dependentReference == getReferenceBind(index)) {
					return null;
				}
			}
			// create drop reference and recreate it after the index has been removed
			List<IComposedCommand> commands = new ArrayList<IComposedCommand>();
			// The order is drop reference, then this index drop, then add the reference again, so
			// the index is no longer held by a foreign key when it is removed.
			DefaultAlterDropCommand dropCommand = new DefaultAlterDropCommand(dbInfo, syntax, dependentReference.getParent());
			DefaultAddReferenceCommand addCommand = new DefaultAddReferenceCommand(dbInfo, syntax, dependentReference.getParent());
			commands.add(dropCommand);
			IComposedCommand.addToList(commands, dropCommand.addDataset(dependentReference, ICommandFactory.COMMAND_TYPE.remove));
			commands.add(this);
			commands.add(addCommand);
			IComposedCommand.addToList(commands, addCommand.addDataset(dependentReference, ICommandFactory.COMMAND_TYPE.create));
			return commands;
		}
		return null;
	}

	@Override
	public int execute() throws SQLException {
		if (skip) {
			// A skipped drop counts as one affected row without touching the database.
			return 1;
		}
		return super.execute();
	}

	@Override
	public boolean isFutile() {
		return skip;
	}

	// get the reference to create it in temp
	private Node getReferenceBind(Node element) {
		// Finds the source reference whose foreign key column matches the index column, comparing
		// without regard to case.
		String refColumn = element.getParameter(IDatabaseInfos.INDEX_PARAM.column_name.name());
		List<? extends Node> refs = element.getDiffSource().getParent().getChildren(NodeFactory.TAG.reference);
		if (refs == null || refs.size() == 0) {
			return null;
		}
		Node dependentReference = null;
		for (Node ref : refs) {
			if (refColumn.equalsIgnoreCase(ref.getParameter(IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name.name()))) {
				dependentReference = ref;
				break;
			}
		}
		if (dependentReference == null) {
			return null;
		}
		// we cannot create temporary references caused by changing foreign keys
		refs = element.getParent().getChildren(NodeFactory.TAG.reference);
		if (refs != null && refs.size() > 0) {
			for (Node ref : refs) {
				// If that reference is itself being changed, a temporary copy is made only when
				// the target keeps the same fk column; otherwise null is returned.
				if (ref.getDiffSource() == dependentReference) {
					if (ref.getDiffTarget() != null
							&& refColumn.equalsIgnoreCase(ref.getDiffTarget().getParameter(IDatabaseInfos.REFERENCE_PARAM.fkcolumn_name.name()))) {
						break;
					}
					return null;
				}
			}
		}
		refs = element.getDiffSource().getParent().getChildren(NodeFactory.TAG.index);
		if (refs == null || refs.size() == 0) {
			return null; //did not find obvious index
		}
		for (Node ref : refs) {
			
			// If another source index covers the same column and its changed version has no column
			// name, null is returned.
			if (ref != element.getDiffSource() && refColumn.equalsIgnoreCase(ref.getParameter(IDatabaseInfos.INDEX_PARAM.column_name.name()))) {
				// another index is using the column
				List<? extends Node> changes = element.getParent().getChildren(NodeFactory.TAG.index);
				if (changes != null && changes.size() > 1) {
					// allow changes to the index
					for (Node index : changes) {
						if (index.getDiffSource() == ref) {
							if (index.getDiffTarget() == null) {
								// this index is deleted, nothing to check
							} else if (index.getParameter(IDatabaseInfos.INDEX_PARAM.column_name.name()) == null) {
								return null; //fail no link to another column
							}
						}
					}
				}
			}
		}
		return dependentReference;
	}
}
