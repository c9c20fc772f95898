/*
 * Builds and runs one MySQL "ALTER TABLE … CHANGE COLUMN" statement for a column node. accepts
 * admits only alter actions on column nodes, and only until a statement exists. addDataset then
 * fills the statement from the node's recent values. When the autoincrement value is "false" and
 * getAllRefs finds references, addDataset also returns commands that drop those references and
 * then recreate them. execute sends getSqlStatement to the connection, so addDataset has to build
 * the statement first.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * MySQL command to alter a table column
 *
 */
public class MySQLAlterColumnCommand extends BaseAlterColumnCommand {
	
	/**
	 * Supplies identifier quoting, type mapping, default-value quoting, the connection and the
	 * command factory.
	 */
	private DatabaseInfos dbInfo;
	/**
	 * Table node; used here only in the error message for an unnamed column.
	 */
	private final Node name;
	/**
	 * Built once as "ALTER TABLE <source name> " with a trailing space.
	 */
	private final String prefix;
	/**
	 * Stays null until addDataset sees a data type; accepts also uses it as the "already filled"
	 * flag.
	 */
	private String statement;

	public MySQLAlterColumnCommand(DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName) {
		this.name = tableName;
		this.dbInfo = dbInfo;
		// The table node must be an ISchemaNode, or this cast throws ClassCastException.
		prefix = "ALTER TABLE " + ((ISchemaNode) tableName).getSourceName(dbInfo) + " ";
	}

	@Override
	public int execute() throws SQLException {
		return dbInfo.getDBConnection().executeUpdate(getSqlStatement());
	}

	@Override
	public String getSqlStatement() {
		return statement;
	}

	@Override
	public boolean accepts(Node element, ICommandFactory.COMMAND_TYPE action) {
		// A built statement means this command is taken, so no further column is admitted.
		if (statement != null) {
			return false;
		}
		if ((action != ICommandFactory.COMMAND_TYPE.alter)) {
			return false;
		}
		NodeFactory.TAG type = element.getName();
		if (type == NodeFactory.TAG.column) {
			return true;
		}
		return false;
	}

	@Override
	public IDatabaseCommand.TIME getEvaluationTime() {
		return IDatabaseCommand.TIME.alterstructure;
	}

	@Override
	public List<IComposedCommand> addDataset(Node element, ICommandFactory.COMMAND_TYPE action) throws SQLException {
		AttributeMap<String> attributes = element.getAttributeMap();
		// The name check reads the attribute map, while the quoted name below comes from the
		// recent values.
		String name = attributes.get(IDatabaseInfos.COLUMN_PARAM.column_name);
		if( name == null){
			throw new IllegalStateException("Cannot alter an unnamed column in table '" + this.name + "'");
		}
		String isautoincrement = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.isautoincrement.name());
		String data_type = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.data_type.name());
		String decimal_digits = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.decimal_digits.name());
		String column_size = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.column_size.name());
		String type_name = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.type_name.name());
		String column_def = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.column_def.name());
		String isnotnullable = element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.isnotnullable.name());
		String colName = dbInfo.getQuote(element.getRecentValue(IDatabaseInfos.COLUMN_PARAM.column_name.name()));
		// Without a data type no statement is built and statement stays null, but the reference
		// handling below still runs.
		if (data_type != null) {
			// Missing or unparseable numbers fall back to 0; for example, a null column_size makes
			// Integer.parseInt throw, leaving iSize at 0.
			int iData_Type = 0;
			int iSize = 0;
			int iScale = 0;
			try {
				iData_Type = Integer.parseInt(data_type);
			} catch (Exception e) {
			}
			try {
				iSize = Integer.parseInt(column_size);
			} catch (Exception e) {
			}
			try {
				iScale = Integer.parseInt(decimal_digits);
			} catch (Exception e) {
			}
			try {
				iData_Type = Integer.parseInt(data_type);
			} catch (Exception e) {
			}
			// The autoincrement flag is passed as true only for the exact string "true".
			String dataType = dbInfo.getDestDataType(iData_Type, iSize, iScale, type_name, "true".equals(isautoincrement));
			StringBuilder statementBuilder = new StringBuilder();
			statementBuilder.append(prefix);
			statementBuilder.append(" CHANGE COLUMN ");
			// CHANGE COLUMN takes an old and a new name; writing the same quoted name twice keeps
			// the name and redefines type, nullability and default.
			statementBuilder.append(colName).append(" ");
			statementBuilder.append(colName).append(" ");
			statementBuilder.append(dataType).append(" ");
			// Nullability is always written; any value other than "true", including null, yields
			// NULL.
			statementBuilder.append("true".equals(isnotnullable) ? "NOT NULL" : "NULL").append(" ");
			// For a null default or the "#removed#" marker, no DEFAULT clause is written.
			if (column_def != null && !"#removed#".equals(column_def)) {
				// Quoteable types get a DEFAULT clause even for an empty string; other types get
				// one only when the string is non-empty.
				if (dbInfo.isQuoteableDataType(iData_Type)) {
					statementBuilder.append("DEFAULT ").append(dbInfo.getQuotedValue(column_def.toString(), iData_Type)).append(" ");
				} else {
					String defaultString = column_def.toString();
					if (defaultString.length() > 0) {
						statementBuilder.append("DEFAULT ").append(dbInfo.getQuotedValue(defaultString, iData_Type)).append(" ");
					}
				}
			}
			this.statement = statementBuilder.toString();
		}
		if ((action == ICommandFactory.COMMAND_TYPE.alter)){
			// Only an explicit "false" (any case) leads to reference handling; null or "true"
			// falls through to return null.
			if (isautoincrement != null && "false".equalsIgnoreCase(isautoincrement)) {
				List<IComposedCommand> commands = new ArrayList<IComposedCommand>();
				List<Node> allRefs = getAllRefs(element, false);
				// With no references there is nothing to drop or recreate, and null means no extra
				// commands.
				if(allRefs.size() == 0){
					return null;
				}
				ICommandFactory factory = dbInfo.getCommandFactory();
				{
					// Each reference gets a factory drop command for its parent table at
					// dropreferences time, followed by whatever its remove dataset returns.
					if(allRefs.size() > 0){ // cause references to be dropped
						for (Node ref : allRefs) {
							IComposedCommand dropRef = factory.getCommand(ICommandFactory.COMMAND_TYPE.alter, NodeFactory.TAG.reference, IDatabaseCommand.TIME.dropreferences, ref.getParent(), null);
							commands.add(dropRef);
							IComposedCommand.addToList(commands, dropRef.addDataset(ref, ICommandFactory.COMMAND_TYPE.remove));
						}
					}
				}
				{
					// Recreation follows all drops in the list, using addreferences commands
					// filled with create datasets.
					if(allRefs.size() > 0){ // recreate the dropped references
						for (Node ref : allRefs) {
							IComposedCommand addRef = factory.getCommand(ICommandFactory.COMMAND_TYPE.alter, NodeFactory.TAG.reference, IDatabaseCommand.TIME.addreferences, ref.getParent(), null);
							commands.add(addRef);
							IComposedCommand.addToList(commands, addRef.addDataset(ref, ICommandFactory.COMMAND_TYPE.create));
						}
					}
				}
				return commands;
			}
		}
		return null;
	}
}
