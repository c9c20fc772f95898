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
 * Default implementation for creating a table within DBUpdater
 */
public class DefaultCreateTableCommand extends BaseComposedCommand implements ITableCommand {

    private DatabaseInfos dbInfo;

    private List<String> columns = new ArrayList<String>();

    private List<String> references = new ArrayList<String>();

    private IComposedCommand primary;

    private final Node name;

    private DefaultCommandSyntax syntax;

    /**
     * Initialize with all necessary params.
     *
     * @param dbInfo
     *            db info to be used
     * @param syntax
     * @param tablename
     */
    public DefaultCreateTableCommand(DatabaseInfos dbInfo, DefaultCommandSyntax syntax, Node tablename) {
        name = tablename;
        this.dbInfo = dbInfo;
        this.syntax = syntax;
    }

    /**
     * Create an new SQL command for one column, that is to be added to the current table.
     *
     * @param element column node with all information to reconstruct an DDL statement
     * @throws SQLException
     */
    public void addColumn(Node element) throws SQLException {
        AttributeMap<String> attributes = element.getAttributeMap();
        if (!attributes.containsKey(IDatabaseInfos.COLUMN_PARAM.column_name)) {
            throw new SQLException("Cannot create an empty column in table '" + name + "'");
        }
        if (!attributes.containsKey(IDatabaseInfos.COLUMN_PARAM.data_type)) {
            throw new SQLException("Cannot create a table colum in table '" + name + "' without a data type");
        }
        StringBuilder b = new StringBuilder();
        String colName = attributes.get(IDatabaseInfos.COLUMN_PARAM.column_name).toString();
        b.append(dbInfo.getQuoteIdentiferIfNeeded(colName)).append(" ");
        b.append(syntax.getTypeString(element)).append(" ");
        String defaultValue = attributes.get(IDatabaseInfos.COLUMN_PARAM.column_def);
        boolean identity = attributes.containsKey(IDatabaseInfos.COLUMN_PARAM.isautoincrement)
                && "true".equals(attributes.get(IDatabaseInfos.COLUMN_PARAM.isautoincrement));
        // A default is written only for non-identity columns. Quoteable types are quoted via the
        // database info; others are inserted as the database info writes them, and an empty one is dropped.
        if (!identity && defaultValue != null) {
            // auto increment columns have no default value
            int type = Integer.parseInt(attributes.get(IDatabaseInfos.COLUMN_PARAM.data_type));
            if (dbInfo.isQuoteableDataType(type)) {
                b.append("DEFAULT ").append(dbInfo.getQuotedValue(defaultValue.toString(), type)).append(" ");
            } else {
                String defaultString = defaultValue.toString();
                if (defaultString.length() > 0) {
                    b.append("DEFAULT ").append(dbInfo.getQuotedValue(defaultString, type)).append(" ");
                }
            }
        }
        // NOT NULL is only emitted for the exact value "true"; any other value leaves the column
        // nullable.
        if (attributes.containsKey(IDatabaseInfos.COLUMN_PARAM.isnotnullable)) {
            String nullableValue = attributes.get(IDatabaseInfos.COLUMN_PARAM.isnotnullable).toString();
            if ("true".equals(nullableValue)) {
                b.append("NOT NULL ");
            }
        }

        columns.add(b.toString());
    }

    /**
     * Create an index creation command for use within a table creation command. A primary key index is collected
     * within this table command; any other index is returned as a separate command.
     *
     * @param element
     * @return null or the list of commands to be executed in the global context
     * @throws SQLException
     */
    public List<IComposedCommand> addIndex(Node element) throws SQLException {
        // Non-primary indexes become separate create commands. All primary key index nodes are
        // merged into one shared command keyed "PRIMARY", which is embedded in the CREATE TABLE.
        boolean primaryIndex = "true".equals(element.getAttributeMap().get(IDatabaseInfos.INDEX_PARAM.isprimarykey));
        if (!primaryIndex) {
            IComposedCommand command = dbInfo.getCommandFactory().getCommand(ICommandFactory.COMMAND_TYPE.create, NodeFactory.TAG.index,
                        null, name, null);
            return IComposedCommand.createCommandList(command, element, ICommandFactory.COMMAND_TYPE.create);
        }
        if (primary == null) {
            primary = dbInfo.getCommandFactory().getCommand(ICommandFactory.COMMAND_TYPE.create, NodeFactory.TAG.index, null,
                    name, "PRIMARY");
        }
        primary.addDataset(element, ICommandFactory.COMMAND_TYPE.create);
        return null;
    }

    /**
     * Create a reference statement for this table. References are returned as separate commands and are not part
     * of the table creation statement.
     *
     * @param element
     * @return null or the list of reference commands
     * @throws SQLException
     */
    public List<IComposedCommand> addReference(Node element) throws SQLException {
        // References run as separate ALTER commands at the addstructure time, so the references
        // list here stays empty and is never added to.
        IComposedCommand command = dbInfo.getCommandFactory().getCommand(ICommandFactory.COMMAND_TYPE.alter, NodeFactory.TAG.reference,
                IDatabaseCommand.TIME.addstructure, name, null);
        return IComposedCommand.createCommandList(command, element, ICommandFactory.COMMAND_TYPE.alter);
    }

    @Override
    public int execute() throws SQLException {
        try {
            return dbInfo.getDBConnection().executeUpdate(getSqlStatement());
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Provide this command as an SQL statement
     */
    @Override
    public String getSqlStatement() {
        StringBuilder b = new StringBuilder();
        // The name node must be an ISchemaNode, otherwise the cast fails.
        b.append("CREATE TABLE ").append(((ISchemaNode)name).getName(dbInfo)).append("(");
        for (String column : columns) {
            b.append(column).append(",");
        }
        if (primary != null) {
            b.append(primary.getSqlStatement()).append(',');
        }
        for (String reference : references) {
            b.append(reference).append(',');
        }
        // Removes the trailing comma; with no columns, primary key or references it removes the
        // "(" instead, giving an invalid statement.
        b.deleteCharAt(b.length() - 1);
        b.append(")");
        return b.toString();
    }

    /**
     * Create table command accepts columns, references and primary key indexes.
     *
     * @param element
     *
     * @see com.inet.dbupdater.databases.commands.IComposedCommand#accepts(com.inet.dbupdater.model.Node, com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE)
     */
    @Override
    public boolean accepts(Node element, ICommandFactory.COMMAND_TYPE action) {
        NodeFactory.TAG type = element.getName();
        if (type == NodeFactory.TAG.column) {
            return true;
        }
        if (type == NodeFactory.TAG.reference) {
            return true;
        }
        // Only primary key indexes are taken into the table; other indexes are rejected here and
        // handled on their own.
        if (type == NodeFactory.TAG.index && "true".equals(element.getAttributeMap().get(IDatabaseInfos.INDEX_PARAM.isprimarykey))) {
            return true;
        }
        return false;
    }

    /**
     * Adds a column, reference or index node to this table command.
     *
     * @param element
     * @param action
     *
     * @see com.inet.dbupdater.databases.commands.IComposedCommand#addProvider(com.inet.dbupdater.model.Node, com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE)
     */
    @Override
    public List<IComposedCommand> addProvider(Node element, ICommandFactory.COMMAND_TYPE action) throws SQLException {
        NodeFactory.TAG type = element.getName();
        if (type == NodeFactory.TAG.column) {
            addColumn(element);
            return null;
        }
        if (type == NodeFactory.TAG.reference) {
            List<IComposedCommand> addReference = addReference(element);
            return addReference != null ? addReference : null;
        }
        if (type == NodeFactory.TAG.index) {
            List<IComposedCommand> addIndex = addIndex(element);
            return addIndex != null ? addIndex : null;
        }
        return null;
    }

    @Override
    public IDatabaseCommand.TIME getEvaluationTime() {
        return IDatabaseCommand.TIME.addstructure;
    }

}
