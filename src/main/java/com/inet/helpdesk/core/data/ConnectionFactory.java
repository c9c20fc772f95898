package com.inet.helpdesk.core.data;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This interface provides direct access to the database for clients. This could be used to provide performant direct
 * interaction with the help desk database.
 * <p>
 * The connections provided by this interface are very similar like the connections that are used by the help desk plugin
 * itself. Only some things like commit() will not behave like expected. For this reason no transaction dependant
 * operations should be used like setAutoCommit(...) or commit
 * <p>
 * It is the transaction and connection management service. Using an instance of this interface, it is possible to
 * provide correct transaction handling across several clients, without exposing the individual interface commands of a
 * transaction client. It must be passed to the {@link com.inet.helpdesk.facade.AgentFacade} or
 * {@link com.inet.helpdesk.facade.UserFacade} at construction time, for which purpose either an own implementation can
 * be used or an instance of {@link com.inet.helpdesk.shared.data.DefaultConnectionFactory} can be instantiated.
 *
 */
public interface ConnectionFactory
{
    /**
     * The transaction connection instance holder
     */
    class TransactionConnection
    {

        /**
         * Each thread sees its own value, so a transaction connection set on one thread is
         * invisible to others; a thread that sets it must set null afterwards or a pooled thread
         * keeps the old connection.
         */
        private static ThreadLocal<Connection> connectionWithTransaction = new ThreadLocal<>();

    }

    /**
     * Set connection instance for the current thread with an active transaction
     * 
     * @param conn The connection with active transaction, or <code>null</code>.
     */
    public static void setCurrentConnectionWithTransaction( Connection conn )
    {
        // Passing null clears the connection for the current thread.
        TransactionConnection.connectionWithTransaction.set( conn );
    }

    /**
     * Returns the current active transaction connection for the current thread for further operations
     * 
     * @return The connection with active transaction, or <code>null</code>.
     */
    public static Connection getCurrentConnectionWithTransaction()
    {
        // Returns null on any thread that never set a connection or has cleared it.
        return TransactionConnection.connectionWithTransaction.get();
    }

    /**
     * Returns a new connection using the currently set default data source.
     * 
     * @return A new connection
     * @throws SQLException in case of an error
     */
    Connection getConnection() throws SQLException;

    /**
     * Returns if the default Helpdesk database connection is valid.
     * 
     * @return true, if the connection is valid
     */
    boolean isHelpDeskDatabaseConnectionValid();

    /**
     * Returns the connection for the requested datasourceName. It is up to this interface to provide a connection that
     * allows queries across all datasources, while preserving the ACID properties accross all datasources.
     * 
     * @param datasourceName The datasource name for that the connection is requested, or <code>null</code> in order to
     *            return the Helpdesk default data source
     * @return A new connection
     * @throws SQLException In case of an error
     */
    Connection getConnection( String datasourceName ) throws SQLException;

    /**
     * Returns the Command object of the Command Factory for the given name. The given name can be any of the static
     * COMMAND_* fields of {@link CommandFactory}
     * 
     * @param commandName Name of the command to return
     * @return The command object of the command factory for the given name, or <code>null</code>.
     */
    Object getCommand( String commandName );

    /**
     * Returns a new call statement for the given procedure SQL
     * 
     * @param procedureSql the SQL for the call statement
     * @param connection the connection to use for call statement
     * @return The call statement
     * @throws SQLException in case of an error
     */
    CallableStatement getCallableStatement( String procedureSql, Connection connection ) throws SQLException;

    /**
     * Gets the connection to the database.
     * 
     * @param dbType database type like "MySQL" or "Microsoft SQL Server" or " Oracle". NULL = auto detect
     * @param host database host
     * @param name database name
     * @param user user name
     * @param pass password
     * @return error message
     */
    String testDBConnection( String dbType, String host, String name, String user, String pass );

    /**
     * Gets the connection to the database.
     * 
     * @param dbType database type like "MySQL" or "Microsoft SQL Server" or " Oracle". NULL = auto detect
     * @param host database host
     * @param name database name
     * @param user user name
     * @param pass password
     * @param forVersionTest if true, only a test without the version dependent statements to create id tables are made
     * @return error message
     */
    String testDBConnection( String dbType, String host, String name, String user, String pass, boolean forVersionTest );
}
