/*
 * For a table node with a positive minrows attribute, adds one TestMinRowsCommand against the
 * target connection. Otherwise it returns an empty structure, or null when the node has no value
 * for its first key parameter.
 */
package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.TestMinRowsCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Create tests for tables.
 */
public class JobTestTables implements IJob {

    /**
     * Accepts only table nodes; any other node throws IllegalArgumentException.
     */
    @Override
    public JobStructure createCommands( DatabaseInfos targetCon, Node model ) {
        if( model.getName() != NodeFactory.TAG.table ) {
            throw new IllegalArgumentException( "The " + JobTestTables.class.getSimpleName() + " can be used only for tables!" );
        }
        JobStructure commands = new JobStructure();
        String name = model.getParameter( model.getKeyParamNames()[0] );
        if( name == null ) {
            return null;
        }
        // If there is no minrows attribute, no test is added. A value of "0" or a negative value
        // also adds none, while "5" adds a command built with 5. A non-numeric value makes
        // parseInt throw NumberFormatException, which is not caught here.
        String minRowsString = model.getAttributeMap().get( IDatabaseInfos.TABLE_PARAM.minrows.name() );
        if( minRowsString != null ) {
            int minRowsInt = Integer.parseInt( minRowsString );
            if( minRowsInt > 0 ) {
                commands.add( new TestMinRowsCommand( targetCon, model, minRowsInt ) );
            }
        }
        return commands;
    }
}
