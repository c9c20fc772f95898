/*
 * Builds a CREATE SEQUENCE statement with start, increment, minimum and cache clauses from a
 * sequence node and runs it with executeUpdate. addDataset stores the node and the content of its
 * first startvalue child. getStartValue turns that content into a start number, either as a
 * literal or by running a SELECT and adding one increment to its result. getCommandKey writes a
 * shorter form without START WITH and the cache clause. Both methods fall back to the object's
 * identity hash while no node is set.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Default implementation of a sequence creation command.
 */
public class DefaultCreateSequenceCommand implements ITriggerCommand {

    private final DatabaseInfos dbInfo;
    private Node element;
    /**
     * Raw content of the first startvalue child; stays null when the node has none, and
     * getStartValue stores its trimmed form back here.
     */
    private String startvalueexpression;
    private static Logger logger = LogManager.getLogger("DB Updater");

    public DefaultCreateSequenceCommand(DatabaseInfos dbInfo) {
        this.dbInfo = dbInfo;
    }

    @Override
    public int execute() throws SQLException {
        return dbInfo.getDBConnection().executeUpdate(getSqlStatement());
    }

    @Override
    public IDatabaseCommand.TIME getEvaluationTime() {
        return IDatabaseCommand.TIME.createtriggers;
    }

    @Override
    public String getCommandKey() {
        // Without a node, each instance gets its own key from its identity hash.
        if (element == null) {
            return Long.toString(System.identityHashCode(this));
        }
        // The key depends only on name, increment and minimum, so two sequence nodes that differ
        // just in start value or cache produce the same key.
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE SEQUENCE ");
        buffer.append(dbInfo.getQuote(element.getRecentValue(IDatabaseInfos.SEQUENCE_PARAM.name.name())));
        buffer.append(" INCREMENT BY ");
        buffer.append(element.getRecentValue(IDatabaseInfos.SEQUENCE_PARAM.incrementby.name()));
        buffer.append(" MINVALUE ");
        buffer.append(element.getRecentValue(IDatabaseInfos.SEQUENCE_PARAM.minvalue.name()));
        return buffer.toString();
    }

    @Override
    public String getSqlStatement() {
        if (element == null) {
            return Long.toString(System.identityHashCode(this));
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE SEQUENCE ");
        buffer.append(dbInfo.getQuote(element.getRecentValue(IDatabaseInfos.SEQUENCE_PARAM.name.name())));
        buffer.append(" START WITH ");
        buffer.append(getStartValue());
        buffer.append(" INCREMENT BY ");
        buffer.append(element.getRecentValue(IDatabaseInfos.SEQUENCE_PARAM.incrementby.name()));
        buffer.append(" MINVALUE ");
        buffer.append(element.getRecentValue(IDatabaseInfos.SEQUENCE_PARAM.minvalue.name()));
        String cache = element.getRecentValue(IDatabaseInfos.SEQUENCE_PARAM.cache.name());
        // "20" gives " CACHE 20"; a missing value, 0, a negative number or unparsable text such as
        // "abc" (which is also logged) gives " NOCACHE ".
        int cacheSize = 0;
        try {
            if (cache != null) {
                cacheSize = Integer.parseInt(cache);
            }
        } catch (NumberFormatException e) {
            logger.error("Invalid cache size '" + cache + "', falling back to NOCACHE");
        }
        if (cacheSize > 0) {
            buffer.append(" CACHE ").append(cacheSize);
        } else {
            buffer.append(" NOCACHE ");
        }
        return buffer.toString();
    }

    private String getStartValue() {
        if (startvalueexpression == null || startvalueexpression.trim().length() == 0) {
            return element.getRecentValue(IDatabaseInfos.SEQUENCE_PARAM.minvalue.name());
        }
        startvalueexpression = startvalueexpression.trim();
        // Only text starting with "SELECT " in any letter case, space included, is run as a query;
        // anything else, e.g. "100", is used verbatim as the start value.
        if (!startvalueexpression.toUpperCase().startsWith("SELECT ")) {
            return startvalueexpression;
        }
        // The increment defaults to 1 when the attribute is missing or not a whole number.
        long incr = 1L;
        String incrVal = element.getRecentValue(IDatabaseInfos.SEQUENCE_PARAM.incrementby.name());
        if (incrVal != null) {
            try {
                incr = Long.parseLong(incrVal);
            } catch (NumberFormatException e) {
                incr = 1L;
            }
        }
        ResultSet rs = null;
        try {
            // The query runs on the target connection every time the statement is built.
            rs = dbInfo.getDBConnection().executeQuery(startvalueexpression);
            if (rs.next()) {
                String firstVal = rs.getString(1);
                if (firstVal != null) {
                    try {
                        // Example: the query yields "41" and the increment is 5, so the sequence
                        // starts with 46.
                        long longval = Long.parseLong(firstVal);
                        longval += incr;
                        return String.valueOf(longval);
                    } catch (NumberFormatException e) {
                        // fall through
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    // ignore
                }
            }
        }
        // Reached when the query fails, returns no row, or its first value is null or not a long;
        // the start then falls back to the minimum value.
        return element.getRecentValue(IDatabaseInfos.SEQUENCE_PARAM.minvalue.name());
    }

    @Override
    public boolean accepts(Node element, ICommandFactory.COMMAND_TYPE action) {
        return false;
    }

    @Override
    public List<IComposedCommand> addDataset(Node element, ICommandFactory.COMMAND_TYPE action) throws SQLException {
        this.element = element;
        // Only the first startvalue child is used; any further ones are ignored.
        List<? extends Node> startchilds = element.getChildren(NodeFactory.TAG.startvalue);
        if (startchilds != null && startchilds.size()>0) {
            Node startnode = startchilds.get(0);
            startvalueexpression = startnode.getContent();
        }
        return null;
    }
}
