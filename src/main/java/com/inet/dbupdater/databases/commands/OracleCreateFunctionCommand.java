package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;
import java.util.List;

/**
 * Create Stored Procedure for Oracle
 */
public class OracleCreateFunctionCommand implements IFunctionProcCommand {

    private final DatabaseInfos dbInfo;

    private Node element;

    /**
     * Create a command for a new Stored Procedure.
     *
     * @param dbInfo the target database connection
     */
    public OracleCreateFunctionCommand( DatabaseInfos dbInfo ) {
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
        return TIME.createroutines;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        // The element content is used first, then the diff target, then the diff source; either
        // can be null on a node with no diff partner.
        String content = element.getContent();
        if( ( content == null || content.length() == 0 ) && element.getDiffTarget() != null ) {
            content = element.getDiffTarget().getContent();
        }
        if( ( content == null || content.length() == 0 ) && element.getDiffSource() != null ) {
            content = element.getDiffSource().getContent();
        }
        // The content is expected to start after CREATE, for example FUNCTION f RETURN NUMBER ...
        return "CREATE " + content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        // Never takes further datasets; each routine gets its own command through addDataset.
        return false;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {
        this.element = element;
        return null;
    }

}
