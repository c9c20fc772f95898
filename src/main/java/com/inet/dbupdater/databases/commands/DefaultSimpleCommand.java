package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;
import java.util.List;

/**
 * Simple command execution can be used to for any update sql command, that just has to be executed.
 */
public class DefaultSimpleCommand  implements IComposedCommand {

    private String command;

    private DatabaseInfos dbInfo;

    private boolean isUpdate;

    private IDatabaseCommand.TIME execTime;

    private static Logger logger = LogManager.getLogger("DB Updater");

    private final boolean mayFail;

    private String commandKey;

    /**
     * Create a command that just executes an SQL command. The command does not provide any data set.
     *
     * @param command
     *            the sql command
     * @param dbInfo
     *            the database infos of the target database.
     * @param isUpdate
     *            true if the command has to be executed via executeUpdate
     * @param execTime
     *            the time, the command must be executed
     * @param mayFail
     *            true if the command may fail
     */
    protected DefaultSimpleCommand(String command, DatabaseInfos dbInfo, boolean isUpdate, IDatabaseCommand.TIME execTime, boolean mayFail) {
        // The SQL text doubles as the command key, so identical statements share a key.
        this(command, dbInfo, isUpdate, execTime, mayFail, command);
    }

    /**
     * Create a command that just executes an SQL command. The command does not provide any data set.
     *
     * @param command
     *            the sql command
     * @param dbInfo
     *            the database infos of the target database.
     * @param isUpdate
     *            true if the command has to be executed via executeUpdate
     * @param execTime
     *            the time, the command must be executed
     * @param mayFail
     *            true if the command may fail
     * @param commandKey
     */
    protected DefaultSimpleCommand(String command, DatabaseInfos dbInfo, boolean isUpdate, IDatabaseCommand.TIME execTime, boolean mayFail, String commandKey) {
        this.command = command;
        this.dbInfo = dbInfo;
        this.isUpdate = isUpdate;
        this.execTime = execTime;
        this.mayFail = mayFail;
        this.commandKey = commandKey;
    }

    @Override
    public boolean accepts(Node element, ICommandFactory.COMMAND_TYPE action) {
        return false;
    }

    @Override
    public List<IComposedCommand> addDataset(Node element, ICommandFactory.COMMAND_TYPE action) throws SQLException {
        return null;
    }

    @Override
    public String getCommandKey() {
        return commandKey;
    }

    /**
     * Returns the update count for updates; otherwise 1 when execute yields a result set and -1
     * when it does not.
     */
    @Override
    public int execute() throws SQLException {
        try {
            int success = 0;
            if (isUpdate) {
                success = dbInfo.getDBConnection().executeUpdate(command);
            } else {
                success = dbInfo.getDBConnection().execute(command) ? 1 : -1;
            }
            return success;
        } catch (SQLException e) {
            // When failure is allowed the error is logged as a warning and 1 is returned as if it
            // succeeded.
            if (!mayFail) {
                throw e;
            }
            logger.warn("Statement failed: " + command);
            return 1;
        }
    }

    /**
     * Return the time to evaluate the command.
     */
    @Override
    public IDatabaseCommand.TIME getEvaluationTime() {
        return execTime;
    }

    @Override
    public String getSqlStatement() {
        return command;
    }

}
