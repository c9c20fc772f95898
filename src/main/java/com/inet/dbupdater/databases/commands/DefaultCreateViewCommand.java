/*
 * Builds a CREATE VIEW statement from the node stored by addDataset and runs it, reporting 1 or -1
 * instead of the driver's update count.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;
import java.util.List;

/**
 * Default implementation of a view creation command.
 */
public class DefaultCreateViewCommand implements ITriggerCommand {

    private final DatabaseInfos dbInfo;

    private Node element;

    public DefaultCreateViewCommand(DatabaseInfos dbInfo) {
        this.dbInfo = dbInfo;
    }

    @Override
    public int execute() throws SQLException {
        int result = dbInfo.getDBConnection().executeUpdate(getSqlStatement());
        return result >= 0 ? 1 : -1; // any non-negative update count counts as success
    }

    @Override
    public IDatabaseCommand.TIME getEvaluationTime() {
        // Scheduled at the same createtriggers time as triggers and sequences.
        return IDatabaseCommand.TIME.createtriggers;
    }

    @Override
    public String getSqlStatement() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE VIEW ");
        buffer.append(dbInfo.getQuote(element.getRecentValue(IDatabaseInfos.VIEW_PARAM.name.name())));
        buffer.append(" AS ");
        String content = element.getContent();
        // The view query comes from the node, else from its diff target, else from its diff
        // source; the source is consulted only when there is no target at all, so a target with
        // empty content is still used.
        if (content == null || content.length() == 0) {
            Node diffTarget = element.getDiffTarget();
            if (diffTarget != null) {
                content = diffTarget.getContent();
            } else if (element.getDiffSource() != null){
                content = element.getDiffSource().getContent();
            }
        }
        buffer.append(content);
        return buffer.toString();
    }

    @Override
    public boolean accepts(Node element, ICommandFactory.COMMAND_TYPE action) {
        return false;
    }

    @Override
    public List<IComposedCommand> addDataset(Node element, ICommandFactory.COMMAND_TYPE action) throws SQLException {
        // Stores the node; no follow-up commands are returned.
        this.element = element;
        return null;
    }

}
