/*
 * Builds and runs a CREATE TRIGGER statement from the trigger node stored by addDataset, which
 * must be called before getSqlStatement or execute.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;
import java.util.List;

/**
 * Default implementation of a trigger creation command.
 */
public class DefaultCreateTriggerCommand implements ITriggerCommand {

    private final DatabaseInfos dbInfo;

    private Node element;

    public DefaultCreateTriggerCommand(DatabaseInfos dbInfo) {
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
    public String getSqlStatement() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TRIGGER ");
        buffer.append(dbInfo.getQuote(element.getRecentValue(IDatabaseInfos.TRIGGER_PARAM.name.name())));
        buffer.append(" ");
        // Timing and event are inserted as stored, unquoted, while the trigger and table names go
        // through getQuote; the result reads "CREATE TRIGGER name timing event ON table FOR EACH
        // ROW body".
        buffer.append(element.getRecentValue(IDatabaseInfos.TRIGGER_PARAM.timing.name()));
        buffer.append(" ");
        buffer.append(element.getRecentValue(IDatabaseInfos.TRIGGER_PARAM.event.name()));
        buffer.append(" ON ");
        buffer.append(dbInfo.getQuote(element.getRecentValue(IDatabaseInfos.TRIGGER_PARAM.table.name())));
        buffer.append(" FOR EACH ROW ");
        // The body is the node's own content only, with no fallback to a diff partner as the
        // procedure and view commands have.
        buffer.append(element.getContent());
        return buffer.toString();
    }

    @Override
    public boolean accepts(Node element, ICommandFactory.COMMAND_TYPE action) {
        // Always false; the node arrives only through addDataset.
        return false;
    }

    @Override
    public List<IComposedCommand> addDataset(Node element, ICommandFactory.COMMAND_TYPE action) throws SQLException {
        this.element = element;
        return null;
    }

}
