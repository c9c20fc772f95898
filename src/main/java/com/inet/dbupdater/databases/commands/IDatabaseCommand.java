package com.inet.dbupdater.databases.commands;

import java.sql.SQLException;

/**
 * Basic command
 *
 *
 */
public interface IDatabaseCommand {

    /**
     * The cycle in that order an command should evaluate
     */
    public static enum TIME {
        /**
         * The constants are listed in evaluation order, so moving or inserting one changes when
         * its commands run relative to the others.
         */
        init,
        addstructure,
        dropreferences,
        alterstructure,
        copydata,
        createdata,
        addindices,
        addreferences,
        alterreferences,
        createroutines,
        executescripts,
        dropstructure,
        createtriggers,
        finalize,
        cleanup
    }

    /**
     * execute command
     *
     * @return return a SQL return value
     * @throws SQLException
     */
    public int execute() throws SQLException;

    /**
     * return the sql statement of the command
     *
     * @return statement sql statement
     */
    public String getSqlStatement();

    /**
     *
     *
     * @return evaluation time for this command
     */
    public TIME getEvaluationTime();
}
