package com.inet.helpdesk.data;

import com.inet.classloader.LoaderUtils;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.jj.srv.JJServer;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;
import com.inet.lib.json.Json;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import srv.ServerUtilities;

/**
 * ConnectionFactoryImpl class.
 * <br>
 * This class uses the JJServer to get a connection to the database. If the database is not
 * valid and HDS collection is requested, a new connection is created using the current configuration (DatabaseConfiguration)
 * and returned instead.
 * <BR>
 * If ConfigurationManager.isHelpCenterMode() then no connection is returned and an SQLException is thrown instead.
 *
 *
 */
public class ConnectionFactoryImpl implements ConnectionFactory {

    private final JJServer jjServer;
    /**
     * Null until the first HDS connection attempt; then records whether the server supplied HDS.
     */
    private Boolean hdsValid;

    private static final int DEFAULT_QUERY_TIMEOUT = 30;

    public ConnectionFactoryImpl(JJServer jjServer) {
        this.jjServer = jjServer;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection("HDS");
    }

    @Override
    public boolean isHelpDeskDatabaseConnectionValid() {
        // The first check triggers a connection attempt to set hdsValid. When that attempt throws,
        // false is returned directly. A later call would then return the stored flag.
        if (hdsValid == null) {
            try {
                Connection con = getConnection();
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) {
                return false;
            }
        }
        // Still unset only when a transaction connection was reused, which is a working connection.
        return hdsValid == null || hdsValid;
    }

    /**
     * Get a connection from the jj-server.
     */
    @Override
    public Connection getConnection(String database) throws SQLException {
        // In help center mode every request fails before any connection is touched.
        if (ConfigurationManager.isHelpCenterMode()) {
            throw new SQLException("No connection in help center mode");
        }

        /*
         * first try to reuse the connection of the current transaction,
         * closing it is left to the owner of the transaction
         */
        final Connection alreadyExistingConnection = ConnectionFactory.getCurrentConnectionWithTransaction();
        if (alreadyExistingConnection != null && !alreadyExistingConnection.isClosed()) {
            // The transaction's owner closes the connection, so close() through this proxy does
            // nothing while all other calls pass through.
            final Connection nonCloseableConnection = (Connection)Proxy.newProxyInstance( // NOSONAR: We can't close, only if we own the connection.
                    Connection.class.getClassLoader(), //
                    new Class<?>[] {Connection.class}, //
                    (proxy, method, methodArgs) -> { // NOSONAR
                        if (method.getName().equals("close")) {
                            return null;
                        }
                        // Because this path returns first, the shared transaction connection never
                        // gets the default query timeout wrapper.
                        return invokeUnwrapped(alreadyExistingConnection, method, methodArgs);
                    });
            return nonCloseableConnection;
        }
        if (database == null) {
            database = "HDS";
        }
        try {
            Connection connection = jjServer.getConnection(database);
            // Only HDS updates the validity flag; other database names never touch it.
            if (database.equals("HDS")) {
                hdsValid = true;
            }

            return wrappedConnectionWithDefaultQueryTimeout(connection);
        } catch (SQLException exc) {
            if (database.equals("HDS")) {
                hdsValid = false;
                // For HDS a server failure still falls back to a direct connection from
                // configuration; other databases rethrow.
                return wrappedConnectionWithDefaultQueryTimeout(getConnectionFromConfiguration(exc));
            } else {
                throw exc;
            }
        }
    }

    /**
     * Wrap the connection inside a DynamicProxy so all created
     * Statements from it will have a QueryTimeout set.
     *
     * @param connection the original connection
     * @return a Proxy which has the same behaviour as the original connection but sets always the a query timeout
     */
    protected Connection wrappedConnectionWithDefaultQueryTimeout(Connection connection) {

        return (Connection)Proxy.newProxyInstance( //
                Connection.class.getClassLoader(), //
                new Class<?>[] {Connection.class}, //
                (proxy, method, methodArgs) -> { // NOSONAR: Lambda instead anonymous object
                    String methodName = method.getName();
                    if (methodName.equals("createStatement") || methodName.equals("prepareStatement") || methodName.equals("prepareCall")) {
                        // Every statement created through the proxy gets a 30 second timeout; a
                        // driver refusing it is only logged.
                        final Statement st = (Statement)invokeUnwrapped(connection, method, methodArgs);
                        try {
                            st.setQueryTimeout(DEFAULT_QUERY_TIMEOUT);
                        } catch (SQLException exc) {
                            HDLogger.debug(exc);
                        }
                        return st;
                    } else {
                        return invokeUnwrapped(connection, method, methodArgs);
                    }
                });
    }

    private static Object invokeUnwrapped(Connection target, Method method, Object[] methodArgs) throws Throwable {
        try {
            return method.invoke(target, methodArgs);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private Connection getConnectionFromConfiguration(SQLException originalException) throws SQLException {
        // In recovery mode the recovery configuration is preferred, falling back to the current
        // one.
        Configuration config = ConfigurationManager.isRecoveryMode() ? ConfigurationManager.getInstance().get(ConfigurationManager.getRecoveryConfiguration()) : null;
        if (config == null) {
            config = ConfigurationManager.getInstance().getCurrent();
        }
        String dbConfigs = config.get(HDConfigKeys.DB_CONFIGS.getKey());
        if (dbConfigs != null && !dbConfigs.isEmpty()) {
            // find the hds config
            DatabaseConfigInfoList list = (DatabaseConfigInfoList)new Json().fromJson(dbConfigs, DatabaseConfigInfoList.class);
            DatabaseConfigInfo dbInfo = list.get("HDS");
            if (dbInfo != null) {
                // create a new connection for this configuration
                try {
                    // Loading the driver class registers it with DriverManager before the URL is
                    // used.
                    LoaderUtils.classForName(dbInfo.getDriverClassName(), this);
                } catch (ClassNotFoundException e) {
                    throw new SQLException(e);
                }
                String url = dbInfo.getUrl();
                // Plain JDBC URLs are routed through the inetpool driver, e.g.
                // "jdbc:sqlserver:..." becomes "jdbc:inetpool:sqlserver:...".
                if (url.startsWith("jdbc:") && !url.startsWith("jdbc:inetpool:")) {
                    url = "jdbc:inetpool:" + url.substring(5);
                }
                return DriverManager.getConnection(url, dbInfo.getUser(), dbInfo.getDecodedPassword());
            } else {
                // Without an HDS entry, or without any configs, the server's original exception is
                // rethrown.
                throw originalException;
            }
        }
        throw originalException;
    }

    /**
     * Get a registered command from the JJServer by command name
     */
    @Override
    public Object getCommand(String cmd) {
        return jjServer.getCommand(cmd); // NOSONAR: just a connection wrapper with delegate
    }

    @Override
    public CallableStatement getCallableStatement(String commandName, Connection con) throws SQLException {
        Object command = getCommand(commandName);
        // Only JavaCommandFactory commands are usable; anything else ends in the exception below.
        if (command != null && command instanceof JavaCommandFactory) {
            final JavaCommandFactory javaCommandFactory = (JavaCommandFactory)command;
            if (con == null) {
                throw new SQLException("Failed to aquire a connection to the server database.");
            }

            try {
                final JavaCommand prepareCallCommand = javaCommandFactory.prepareCallCommand(con);
                return prepareCallCommand;
            } catch (SQLException e) { // NOSONAR fall back to a plain command
                JavaCommand prepareCommand = javaCommandFactory.prepareCommand(con);
                return prepareCommand;
            }
        }
        throw new SQLException("There is no suitable callable command '" + commandName + "' registered");
    }

    /**
     * Test the database connection.
     */
    @Override
    public String testDBConnection(String url, String pwd, String user, String driverClassName, String databaseName) {
        return testDBConnection(url, pwd, user, driverClassName, databaseName, true);
    }

    @Override
    public String testDBConnection(String url, String pwd, String user, String driverClassName, String databaseName, boolean logOnErrorLevel) {
        return ServerUtilities.testDB(url, pwd, user, driverClassName, databaseName, logOnErrorLevel);
    }
}
