/*
 * Creates an Oracle user to serve as the database and grants it DBA. It then closes the shared
 * connection and reopens it as that user, using the connection's account password. The command
 * runs at init and ignores datasets, so everything depends on the name read in the constructor.
 */
package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.ICommandFactory.COMMAND_TYPE;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory.TAG;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Creates a new Oracle user as database and reconnects with it
 */
public class OracleCreateDatabaseCommand implements IComposedCommand {

    private DatabaseInfos dbInfo;
    private final String name;

    public OracleCreateDatabaseCommand( DatabaseInfos dbInfo, Node databaseName ) {
        // The name is read once from the database node's name parameter.
        this.name = databaseName.getParameter( IDatabaseInfos.DATABASE_PARAM.name.name() );
        this.dbInfo = dbInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int execute() throws SQLException {
        // The password is read before the connection is closed, so the same value is used by
        // CREATE USER and by the new login.
        String accountPassword = dbInfo.getDBConnection().getAccountPassword();
        try {
            // Any SQLException from this session setting is swallowed, so CREATE USER is attempted
            // either way.
            dbInfo.getDBConnection().execute( "alter session set \"_ORACLE_SCRIPT\"=true" );
        } catch( SQLException ex ) {
            // ignore
        }
        dbInfo.getDBConnection().executeUpdate( getSqlStatement() );
        dbInfo.getDBConnection().executeUpdate( "GRANT DBA TO " + name );
        // The order matters: close, switch user and password, then reopen. If no connection
        // results, a SQLException is thrown instead of returning 1.
        dbInfo.getDBConnection().closeConnection();
        dbInfo.getDBConnection().setJdbcUser( name );
        dbInfo.getDBConnection().setJdbcPassword( accountPassword );
        Connection con = dbInfo.getDBConnection().openConnection( dbInfo );
        if( con == null ) {
            throw new SQLException( "Cannot connect to the Database with the new User" );
        }
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSqlStatement() {
        // The user name is inserted unquoted and the password inside double quotes.
        return "CREATE USER " + name + " IDENTIFIED BY \"" + dbInfo.getDBConnection().getAccountPassword() + "\"";
    }

    @Override
    public TIME getEvaluationTime() {
        return TIME.init;
    }

    @Override
    public boolean accepts( Node element, COMMAND_TYPE action ) {
        return element.getName() == TAG.database && action == COMMAND_TYPE.create;
    }

    @Override
    public List<IComposedCommand> addDataset( Node element, COMMAND_TYPE action ) throws SQLException {
        return null;
    }

}
