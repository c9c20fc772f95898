package com.inet.dbupdater.databases.commands;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.model.Node;

import java.sql.SQLException;

public class MSSQLCreateDatabaseCommand extends DefaultCreateDatabaseCommand
{

    /**
     * Ein Command dass die MSSQL Users anlegt.
     * 
     * @param dbInfo DatabaseInfos
     * @param databaseNode Node
     */
    public MSSQLCreateDatabaseCommand( DatabaseInfos dbInfo, Node databaseNode )
    {
        super( dbInfo, databaseNode );
    }

    /** {@inheritDoc} */
    @Override
    protected void createDBUser( DatabaseInfos dbInfo, String accountUser, String accountPassword ) throws SQLException
    {
        // CREATE LOGIN <user> WITH PASSWORD = '<password>'
        try
        {
            // single quotes in the password literal are doubled
            String escapedPassword = accountPassword == null ? null : accountPassword.replace( "'", "''" );
            // Creating a login, a user for that login and the grants must happen in this order,
            // because the user refers to the login.
            dbInfo.getDBConnection().executeUpdate(
                                                    String.format( "CREATE LOGIN %s WITH PASSWORD = '%s'", accountUser,
                                                                   escapedPassword ) );
        }
        catch( SQLException ex )
        {
            // Error 15025 means the login already exists, and it is searched for in the message,
            // in toString and in the cause. Any other failure is rethrown, and the user is then
            // not created.
            if( ex.getMessage().contains( "15025" ) || ex.toString().contains( "15025" ) ||
            // -> 15025: the login already exists, ignore this
                ( ex.getCause() != null && ex.getCause().getMessage().contains( "15025" ) ) )
            {
                logger.debug( String.format(
                                             "Login %s already exist - no problem, but if the password is different, then you cannot connect after update.",
                                             accountUser ) );
            }
            else
            {
                throw ex;
            }
        }
        // CREATE USER <user> FOR LOGIN <user>
        dbInfo.getDBConnection().executeUpdate( String.format( "CREATE USER %s FOR LOGIN %s", accountUser, accountUser ) );
        // GRANT ALTER, CONTROL TO <user>
        dbInfo.getDBConnection().executeUpdate( String.format( "GRANT ALTER, CONTROL TO %s", accountUser ) );
    }
}
