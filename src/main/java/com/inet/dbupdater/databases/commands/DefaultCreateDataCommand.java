/*
 * Turns the text content of a data node into a list of simple update commands, one per statement,
 * scheduled for the create-data phase. The command itself executes and accepts nothing and only
 * serves to produce those statements.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This create the initial data for a table.
 *
 *
 */
public class DefaultCreateDataCommand implements IComposedCommand {

    private final DatabaseInfos dbInfo;

    /**
     * constructor
     *
     * @param dbInfo target db
     */
    public DefaultCreateDataCommand( DatabaseInfos dbInfo ) {
        this.dbInfo = dbInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException {
        // Nothing runs here; the work is done by the commands returned from addDataset.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TIME getEvaluationTime() {
        return TIME.createdata;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {
        List<IComposedCommand> cmds = new ArrayList<>();
        String content = element.getContent();
        if( content != null ) {
            // A statement ends at a semicolon followed by line breaks. For example, "A;\nB;\n"
            // gives "A" and "B", but "A;\nB;" leaves "B;" with its semicolon, and a semicolon
            // inside a line does not split.
            String[] stmts = content.split( ";[\r\n]+" );
            for( String stm : stmts ) {
                // statement with content only
                if( stm != null && stm.trim().length() > 0 ) {
                    // Each non-blank piece is trimmed and queued for the create-data phase.
                    cmds.add( new DefaultSimpleCommand( stm.trim(), dbInfo, true, TIME.createdata, false ) );
                }
            }
        }
        return cmds;
    }

}
