/*
 * Handles a version node in two passes. First it evaluates every condition child and returns null
 * as soon as one is not fulfilled. Only then does it turn the sql statements under each script
 * child into preset commands. Each script's executiontime parameter sets the time of its commands,
 * with executescripts as the default. Its mayfail parameter, together with the isUpdate flag,
 * decides whether those commands may fail. Conditions query sourceCon when one was given and the
 * target connection otherwise, but the commands always come from the target connection's command
 * factory.
 */
package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory;
import com.inet.dbupdater.databases.commands.IDatabaseCommand;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.ResultSet;
import java.util.List;

/**
 * Creates the commands of the scripts of a version node if all of its conditions are fulfilled.
 */
public class JobVersionScript implements IJob {

    /**
     * A single logger is shared by every instance for condition results and warnings about
     * parameters.
     */
    private static Logger logger = LogManager.getLogger( "DB Updater" );

    /**
     * Allows mayfail="onupdate" to take effect; when false, only mayfail="always" lets a script's
     * commands fail.
     */
    private final boolean isUpdate;

    /**
     * May be null, in which case conditions are evaluated against the target connection.
     */
    private final DatabaseInfos sourceCon;

    public JobVersionScript( boolean isUpdate, DatabaseInfos sourceCon ) {
        this.isUpdate = isUpdate;
        this.sourceCon = sourceCon;
    }

    @Override
    public JobStructure createCommands( DatabaseInfos targetCon, Node version ) {
        if( version.getName() != NodeFactory.TAG.version ) {
            throw new IllegalArgumentException( "The " + JobCreateView.class.getSimpleName() + " can be used only for versiond scripts!" );
        }
        // check the conditions
        for( Node child : version.getAllChildren() ) {
            // All conditions are checked before any command is built. A failed condition therefore
            // drops the whole version, even scripts that appear before the condition among the
            // children.
            if( child.getName() == NodeFactory.TAG.condition ) {
                if( !checkCondition( child, ( sourceCon != null ) ? sourceCon : targetCon ) ) {
                    return null;
                }
            }
        }
        JobStructure commands = new JobStructure();
        for( Node child : version.getAllChildren() ) {
            if( child.getName() == NodeFactory.TAG.script ) {
                // Used when the script has no executiontime parameter or when its value matches no
                // TIME constant.
                IDatabaseCommand.TIME execTime = IDatabaseCommand.TIME.executescripts;
                String time = child.getParameter( IDatabaseInfos.SCRIPT_PARAM.executiontime.name() );
                if( time != null ) {
                    try {
                        // The value is lowercased before valueOf, so "ExecuteScripts" matches. An
                        // unknown value makes valueOf throw; the exception is caught, a warning is
                        // logged and the default is kept.
                        execTime = IDatabaseCommand.TIME.valueOf( time.toLowerCase() );
                    } catch( Exception e ) {
                        logger.warn( "Unknown execution time '" + time + "' in update script" );
                    }
                }
                // Passes the script's own children; children that are not sql are skipped by
                // createCommandsForTime.
                createCommandsForTime( child.getAllChildren(), execTime, commands, targetCon, mayFail( child ) );
            }
        }
        return commands;
    }

    /**
     * Decides whether a script's commands may fail. "always" means yes on every run, and
     * "onupdate" means yes only when isUpdate is true; both are matched case-insensitively. A
     * missing value or any other value means no.
     */
    private boolean mayFail( Node scriptNode ) {
        String fail = scriptNode.getParameter( IDatabaseInfos.SCRIPT_PARAM.mayfail.name() );
        if( fail == null ) {
            return false;
        }
        if( fail.equalsIgnoreCase( "always" ) ) {
            return true;
        }
        if( isUpdate && fail.equalsIgnoreCase( "onupdate" ) ) {
            return true;
        }
        return false;
    }

    /**
     * The expect parameter defaults to success, "fail" inverts it, and any other value logs a
     * warning and is treated as success. Blank SQL returns the expectation without running a
     * query. If the query throws, the result is the opposite of the expectation: with
     * expect="fail", a failing query fulfils the condition, while with the default it does not.
     */
    private boolean checkCondition( Node condition, DatabaseInfos targetCon ) {
        String sql = condition.getContent();
        String expectString = condition.getParameter( IDatabaseInfos.CONDITION_PARAM.expect.name() );
        boolean expectSuccess = true;
        if( expectString != null ) {
            expectString = expectString.toLowerCase().trim();
            if( expectString.equals( "fail" ) ) {
                expectSuccess = false;
            } else if( !expectString.equals( "success" ) ) {
                logger.warn( "Unknown condition expect '" + expectString + "', expection condition to be fulfilled." );
            }
        }
        if( sql == null || sql.trim().length() == 0 ) {
            logger.info( "Condition returned '" + expectSuccess + "' since the condition string is empty" );
            return expectSuccess;
        }
        boolean hasResult;
        try {
            ResultSet result = targetCon.getDBConnection().executeQuery( sql );
            // Only whether a first row exists matters; the row's values are never read.
            hasResult = result.next();
        } catch( Exception e ) {
            logger.info( "Condition '" + sql + "' returned '" + !expectSuccess + "', expected was '" + expectSuccess );
            return !expectSuccess;
        }
        // the condition is fulfilled if the presence of a result matches the expectation
        boolean result;
        // For example, expect="fail" with a query that finds no rows gives true, while the default
        // expectation with the same query gives false.
        if( ( expectSuccess && hasResult ) || ( !expectSuccess && !hasResult ) ) {
            result = true;
        } else {
            result = false;
        }
        logger.info( "Condition '" + sql + "' returned '" + result + "', expected was '" + expectSuccess );
        return result;
    }

    /**
     * Adds a preset command for every non-empty sql statement to the command list.
     * @param statements the child nodes of a script node
     * @param time the execution time of the commands
     * @param commandList the target command list
     * @param targetCon the target connection
     * @param mayFail whether the commands may fail
     */
    private void createCommandsForTime( List<? extends Node> statements, IDatabaseCommand.TIME time, JobStructure commandList, //
                                        DatabaseInfos targetCon, boolean mayFail ) {
        // A null child list adds nothing.
        if( statements == null ) {
            return;
        }
        ICommandFactory factory = targetCon.getCommandFactory();
        for( Node statement : statements ) {
            // Children with any tag other than sql are ignored.
            if( statement.getName() != NodeFactory.TAG.sql ) {
                continue;
            }
            String sql = statement.getContent();
            // null or whitespace-only statements are skipped. Every other statement becomes one
            // preset command with the given time and mayFail value, added in document order.
            if( sql != null && sql.trim().length() != 0 ) {
                commandList.add( factory.getPresetCommand( sql, true, time, mayFail, false ) );
            }
        }
    }
}
