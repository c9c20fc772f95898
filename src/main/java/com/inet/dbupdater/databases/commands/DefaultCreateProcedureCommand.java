/*
 * Generates and runs a CREATE PROCEDURE statement for one procedure node. addDataset must be
 * called first: it stores the node and wraps each of its column children in a Column.
 * getSqlStatement then reads both to write the quoted name, the parameter list and the body. Each
 * Column renders its own "IN|OUT|INOUT name type" fragment and asks the database info for the type
 * text. execute rebuilds the statement on every call and passes it to the connection's
 * executeUpdate.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.AttributeMap;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DefaultCreateProcedureCommand implements IFunctionProcCommand {

    private final DatabaseInfos dbInfo;

    /**
     * Procedure node set by addDataset; getSqlStatement and the Column error messages read its
     * name, so addDataset has to run before either is used.
     */
    private Node element;

    /**
     * Parameter wrappers in the order getChildren returns the column nodes; each addDataset call
     * replaces the list rather than extending it.
     */
    private ArrayList<Column> cols;

    public DefaultCreateProcedureCommand(DatabaseInfos dbInfo) {
        this.dbInfo = dbInfo;
    }

    @Override
    public int execute() throws SQLException {
        return dbInfo.getDBConnection().executeUpdate(getSqlStatement());
    }

    @Override
    public IDatabaseCommand.TIME getEvaluationTime() {
        return IDatabaseCommand.TIME.createroutines;
    }

    @Override
    public String getSqlStatement() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE PROCEDURE ");
        buffer.append(dbInfo.getQuote(element.getRecentValue(IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name())));
        buffer.append(" (");
        // count holds the number of parameters already written, so ", " goes only between them;
        // with columns a, b, c where b's node has state 2, the list becomes "a-syntax, c-syntax".
        int count = 0;
        for (Column col : cols) {
            if (col.getColNode().getState() == 2) {
                continue;
            }
            if (count > 0) {
                buffer.append(", ");
            }
            buffer.append(col.getSQLSyntax());
            count++;
        }
        // The body follows the closing parenthesis directly, so a procedure with no kept columns
        // yields "CREATE PROCEDURE name ( ) body".
        buffer.append(" ) ");
        // The body comes from the node itself, else from its diff target, else from its diff
        // source; either can be null on a node with no diff partner.
        String content = element.getContent();
        if ((content == null || content.length() == 0) && element.getDiffTarget() != null) {
            content = element.getDiffTarget().getContent();
        }
        if ((content == null || content.length() == 0) && element.getDiffSource() != null) {
            content = element.getDiffSource().getContent();
        }
        buffer.append(content);
        return buffer.toString();
    }

    @Override
    public boolean accepts(Node element, ICommandFactory.COMMAND_TYPE action) {
        // Always false, so this command takes no further nodes; everything it needs arrives
        // through addDataset.
        return false;
    }

    @Override
    public List<IComposedCommand> addDataset(Node element, ICommandFactory.COMMAND_TYPE action) throws SQLException {
        this.element = element;
        cols = new ArrayList<Column>();
        for (Node child : element.getChildren(NodeFactory.TAG.column)) {
            cols.add(new Column(child));
        }
        // No follow-up commands are produced.
        return null;
    }

    /**
     *
     * represents a column with an arbitrary data type and its length, scale, etc. wrapping this directly as a node
     */
    private class Column {
        private final Node colnode;

        public Column(Node colnode) {
            this.colnode = colnode;
        }

        /**
         * @return the wrapped column node
         */
        public Node getColNode() {
            return colnode;
        }

        /**
         * Builds this parameter's fragment. If the column name or data type attribute is missing,
         * the SQLException is logged rather than propagated, and the text built so far, here
         * empty, is returned.
         */
        private String getSQLSyntax() {
            StringBuffer b = new StringBuffer();
            try {
                AttributeMap<String> attributes = colnode.getAttributeMap();
                if (!attributes.containsKey(IDatabaseInfos.FUNCTION_COLUMN_PARAM.column_name)) {
                    throw new SQLException("Cannot create an empty column in procedure '"
                            + element.getRecentValue(IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name()) + "'");
                }
                if (!attributes.containsKey(IDatabaseInfos.FUNCTION_COLUMN_PARAM.data_type)) {
                    throw new SQLException("Cannot create a procedure colum in procedure '" 
                            +  element.getRecentValue(IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name()) 
                            + "' without a data type");
                }
                // procedureColumnIn gives IN and procedureColumnInOut gives INOUT; every other column
                // type, including return values, is written as OUT. A missing or non-numeric column_type throws
                // NumberFormatException, which the catch below does not handle.
                int colType = Integer.parseInt(attributes.get(IDatabaseInfos.FUNCTION_COLUMN_PARAM.column_type));
                if (colType == DatabaseMetaData.procedureColumnIn) {
                    b.append("IN ");
                } else if (colType == DatabaseMetaData.procedureColumnInOut) {
                    b.append("INOUT ");
                } else {
                    b.append("OUT ");
                }
                b.append(dbInfo.getQuote(attributes.get(IDatabaseInfos.FUNCTION_COLUMN_PARAM.column_name).toString()))
                        .append(" ");
                // data_type, precision and scale are read with getRecentValue and parsed as ints;
                // precision and scale stay 0 when their attribute is absent, so a column with a
                // data type but no precision or scale is passed on as (type, 0, 0).
                int typeInt = Integer.parseInt(colnode.getRecentValue(IDatabaseInfos.FUNCTION_COLUMN_PARAM.data_type
                        .name()));
                int size = 0;
                if (attributes.containsKey(IDatabaseInfos.FUNCTION_COLUMN_PARAM.precision)) {
                    size = Integer.parseInt(colnode
                            .getRecentValue(IDatabaseInfos.FUNCTION_COLUMN_PARAM.precision.name()));
                }
                int scale = 0;
                if (attributes.containsKey(IDatabaseInfos.FUNCTION_COLUMN_PARAM.scale)) {
                    scale = Integer
                            .parseInt(colnode.getRecentValue(IDatabaseInfos.FUNCTION_COLUMN_PARAM.scale.name()));
                }
                String originalName = colnode.getRecentValue(IDatabaseInfos.FUNCTION_COLUMN_PARAM.type_name.name());
                // Parameters are never treated as identity columns, so getDestDataType always
                // receives false here.
                boolean identity = false;
                String destDataType = dbInfo.getDestDataType(typeInt, size, scale, originalName, identity);
                b.append(destDataType);
                    
            } catch (SQLException e) {
                LogManager.getLogger("DB Updater").error(e);
            }
            return b.toString();
        }
    }

}
