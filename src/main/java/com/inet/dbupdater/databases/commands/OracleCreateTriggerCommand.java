/*
 * Builds CREATE TRIGGER name timing event ON table FOR EACH ROW body from the node stored by
 * addDataset, and runs it at createtriggers. The trigger name and table are quoted, the event text
 * is inserted unchanged, and the node content follows as the trigger body. Until addDataset has
 * stored a node, getSqlStatement returns null.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos.TRIGGER_PARAM;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;
import java.util.List;

/**
 * Creates a row trigger for Oracle.
 */
public class OracleCreateTriggerCommand implements ITriggerCommand {

    private final DatabaseInfos dbInfo;
    private Node element;

    public OracleCreateTriggerCommand( DatabaseInfos dbInfo ) {
        this.dbInfo = dbInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException {
        return dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TIME getEvaluationTime() {
        return TIME.createtriggers;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        if( element == null ) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append( "CREATE TRIGGER " );
        buffer.append( dbInfo.getQuote( element.getRecentValue( TRIGGER_PARAM.name.name() ) ) );
        buffer.append( " " );
        buffer.append( getTiming( element.getRecentValue( TRIGGER_PARAM.timing.name() ) ) );
        buffer.append( " " );
        buffer.append( element.getRecentValue( TRIGGER_PARAM.event.name() ) );
        buffer.append( " ON " );
        buffer.append( dbInfo.getQuote( element.getRecentValue( TRIGGER_PARAM.table.name() ) ) );
        buffer.append( " FOR EACH ROW " );
        // The body is appended as is, so the node content must hold the complete trigger body.
        buffer.append( element.getContent() );
        return buffer.toString();
    }

    private String getTiming( String timing ) {
        // Matching is by prefix in lower case: "before insert" gives BEFORE and "After" gives
        // AFTER. Anything else, such as "INSTEAD OF", is returned unchanged.
        String t = timing.toLowerCase();
        if( t.startsWith( "before" ) ) {
            return "BEFORE";
        }
        if( t.startsWith( "after" ) ) {
            return "AFTER";
        }
        return timing;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        // Always false.
        return false;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {
        // Later calls replace the stored node; only the last one is used.
        this.element = element;
        return null;
    }

}
