package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;

/**
 * Factory interface for database specific SQL command creation.
 */
public interface ICommandFactory {

    /**
     * Create an SQL command for a certain statement.
     *
     * @param action
     *            the command type
     * @param type
     *            the type of the command
     * @param time
     *            the time, when the command has to be executed
     * @param parent
     *            the parent node, if necessary
     * @param key
     *            a pseudo key for comparing this element in a set
     *
     * @return a new command
     */
    IComposedCommand getCommand(COMMAND_TYPE action, NodeFactory.TAG type, IDatabaseCommand.TIME time, Node parent, String key);

    /**
     * Create an Command object, that the database factory can use to work with normal SQL statements.
     *
     * @param statement
     *            SQL statement
     * @param isUpdate
     *            true a an update statement
     * @param time
     *            the time when the command has to be executed
     * @param mayFail
     *            true if the statement may fail
     * @param inTable
     *            true, if the statemant need an in table execution
     *
     * @return a command
     */
    IComposedCommand getPresetCommand(String statement, boolean isUpdate, IDatabaseCommand.TIME time, boolean mayFail, boolean inTable);


    /**
     * Types of database commands
     */
    public enum COMMAND_TYPE {
        /**
         * create, alter and remove select the kind of command the factory builds for a node.
         */
        create, alter, remove;
    }
}
