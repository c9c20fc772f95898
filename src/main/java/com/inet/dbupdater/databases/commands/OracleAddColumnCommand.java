/*
 * Builds "ALTER TABLE <table> ADD <column> <type> [DEFAULT …] [NOT NULL]" for one new column.
 * accepts admits only create actions on column nodes, and only while no column clause has been
 * stored. addDataset checks the attributes and stores the clause, and execute runs the prefix
 * joined with that clause.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.ISchemaNode;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

import java.sql.SQLException;
import java.util.List;

/**
 * Table alteration for adding columns need a special sql.
 * 
 * 
 */
public class OracleAddColumnCommand implements ITableCommand {
	
	private DatabaseInfos dbInfo;
	private final Node name;
	private String column;
	private DefaultCommandSyntax syntax;
	private final String prefix;

	public OracleAddColumnCommand(DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tableName) {
		this.name = tableName;
		this.dbInfo = dbInfo;
		this.syntax=syntax;
		// There is no trailing space here; the column clause supplies the leading space through "
		// ADD ".
		prefix = "ALTER TABLE " + ((ISchemaNode) tableName).getSourceName(dbInfo);
	}

	@Override
	public int execute() throws SQLException {
		return dbInfo.getDBConnection().executeUpdate(getSqlStatement());
	}

	@Override
	public String getSqlStatement() {
		// The column clause is set by addDataset.
		return prefix + column;
	}

	@Override
	public boolean accepts(Node element, ICommandFactory.COMMAND_TYPE action) {
		if ((action != ICommandFactory.COMMAND_TYPE.create) || element == null) {
			return false;
		}
		NodeFactory.TAG type = element.getName();
		if (type != NodeFactory.TAG.column) {
			return false;
		}
		if (column != null) {
			return false;
		}
		return true;
	}

	@Override
	public IDatabaseCommand.TIME getEvaluationTime() {
		return IDatabaseCommand.TIME.addstructure;
	}

	@Override
	public List<IComposedCommand> addDataset(Node element, ICommandFactory.COMMAND_TYPE action) throws SQLException {
		AttributeMap<String> attributes = element.getAttributeMap();
		// A missing column name or data type is reported as an SQLException before anything is
		// built.
		if (!attributes.containsKey(IDatabaseInfos.COLUMN_PARAM.column_name)) {
			throw new SQLException("Cannot create an empty column in table '" + name + "'");
		}
		if (!attributes.containsKey(IDatabaseInfos.COLUMN_PARAM.data_type)) {
			throw new SQLException("Cannot create a table colum in table '" + name + "' without a data type");
		}
		StringBuilder builder = new StringBuilder();
		builder.append(" ADD ");
		builder.append(dbInfo.getQuoteIdentiferIfNeeded(attributes.get(IDatabaseInfos.COLUMN_PARAM.column_name).toString())).append(" ");
		// A column counts as identity only when isautoincrement is exactly "true".
		boolean identity = (attributes.containsKey(IDatabaseInfos.COLUMN_PARAM.isautoincrement)
				&& "true".equals(attributes.get(IDatabaseInfos.COLUMN_PARAM.isautoincrement)));
		builder.append(syntax.getTypeString(element)).append(" ");
		String defaultValue = attributes.get(IDatabaseInfos.COLUMN_PARAM.column_def);
		// Identity columns and blank defaults get no DEFAULT; for example, "  " trims to length 0
		// and is skipped.
		if(!identity&&defaultValue!=null&&defaultValue.trim().length()>0){
			// The data type is parsed strictly here, so a non-numeric value throws
			// NumberFormatException.
			int type = Integer.parseInt(attributes.get(IDatabaseInfos.COLUMN_PARAM.data_type));
			String quotedValue = dbInfo.getQuotedValue(defaultValue.toString(), type);
			builder.append("DEFAULT ").append(quotedValue).append(" ");
        }
		// Only "true" adds NOT NULL; otherwise no nullability clause is written.
		if (attributes.containsKey(IDatabaseInfos.COLUMN_PARAM.isnotnullable)) {
			String nullableValue = attributes.get(IDatabaseInfos.COLUMN_PARAM.isnotnullable).toString();
			if ("true".equals(nullableValue)) {
				builder.append("NOT NULL ");
			}
		}
		column = builder.toString();
		// Adding a column needs no extra commands.
		return null;
	}
}
