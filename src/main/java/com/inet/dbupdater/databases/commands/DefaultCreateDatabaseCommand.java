/*
 * Creates a database named by a database node. After the CREATE DATABASE statement runs, it
 * registers the new database and may create an initial user through a subclass hook. execute takes
 * the statement from getSqlStatement, activates the database when the connection reports one, then
 * calls createDBUser when an account user is configured. The command runs in the init phase and
 * adds no follow-up commands.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.sql.SQLException;
import java.util.List;

/**
 * This creates a database.
 *
 *
 */
public abstract class DefaultCreateDatabaseCommand implements IComposedCommand {

    /**
     * The logger
     */
    protected static Logger logger = LogManager.getLogger( "DB Updater" );

    private DatabaseInfos dbInfo;

    private final String name;

    /**
     * constructor
     *
     * @param dbInfo target db
     * @param databaseNode database
     */
    public DefaultCreateDatabaseCommand( DatabaseInfos dbInfo, Node databaseNode ) {
        // The name is read once here, so later changes to the node do not affect the statement.
        this.name = databaseNode.getParameter( IDatabaseInfos.DATABASE_PARAM.name.name() );
        this.dbInfo = dbInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException {
        DBConnection dbCon = dbInfo.getDBConnection();
        /* execute statement */
        dbCon.executeUpdate( getSqlStatement() );
        /* activate database in schemafiles */
        if( dbCon.getConnection() != null && dbCon.getDatabaseName() != null ) {
            // Activation needs both a live connection and a database name; without them it is
            // skipped, while user creation below may still run.
            dbInfo.activateDatabase( dbCon, dbCon.getConnection(), dbCon.getDatabaseName() );
        }
        String accountUser = dbCon.getAccountUser();
        String accountPassword = dbCon.getAccountPassword();
        // A user is created only when there is a non-empty account user and a database name; a
        // null password becomes an empty string.
        if( accountUser != null && !accountUser.isEmpty() && dbCon.getDatabaseName() != null ) {
            createDBUser( dbInfo, accountUser, accountPassword == null ? "" : accountPassword );
        }
        // Always reports one, regardless of what executeUpdate returned.
        return 1;
    }

    /**
     * create a new database user for the target database
     *
     * @param dbInfo target
     * @param accountUser initial user
     * @param accountPassword password of the initial user
     * @throws SQLException
     */
    protected abstract void createDBUser( DatabaseInfos dbInfo, String accountUser, String accountPassword )
            throws SQLException;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        try {
            return "CREATE DATABASE " + dbInfo.getQuoteIdentiferIfNeeded( name );
        } catch( SQLException e ) {
            // If quoting fails, the raw name is used unquoted.
            return "CREATE DATABASE " + name;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TIME getEvaluationTime() {
        return TIME.init;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        return element.getName() == NodeFactory.TAG.database && action == ICommandFactory.COMMAND_TYPE.create;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {
        // A database produces no additional commands.
        return null;
    }
}
