package srv;

import com.inet.jj.srv.JavaCommand;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A command that runs a prepared SQL statement and calls a callback once the statement has changed
 * data: after execute and executeUpdate, and after each row written through the result set of
 * executeQuery (see {@link NotifyOnExecuteSQLCommandResultSet}). Parameters by index go to the
 * statement.
 */
public class NotifyOnExecuteSQLCommand extends JavaCommand
{
    private final String            commandName;

    private final PreparedStatement statement;

    private final Runnable          callback;

    /**
     * @param commandName the name of the command, for messages
     * @param statement the prepared statement
     * @param callback called after data changed, null for none
     */
    public NotifyOnExecuteSQLCommand( String commandName, PreparedStatement statement, Runnable callback )
    {
        this.commandName = commandName;
        this.statement = statement;
        this.callback = callback;
    }

    /**
     * Wraps a result set of the statement before it is handed out.
     *
     * @param rs the result set, may be null
     * @return the result set that calls the callback after written rows
     */
    protected ResultSet wrap( ResultSet rs )
    {
        // Without a callback there is nothing to notify, so the driver's result set goes out
        // unwrapped. A null result set stays null.
        if( rs == null || callback == null )
        {
            return rs;
        }
        return new NotifyOnExecuteSQLCommandResultSet( rs, callback );
    }

    /**
     * Runs only after the statement call returned normally. If the call throws, the callback is
     * not run.
     */
    private void changed()
    {
        if( callback != null )
        {
            callback.run();
        }
    }

    @Override
    public void setObject( int parameterIndex, Object x ) throws SQLException
    {
        statement.setObject( parameterIndex, x );
    }

    @Override
    public void setNull( int parameterIndex, int sqlType ) throws SQLException
    {
        statement.setNull( parameterIndex, sqlType );
    }

    @Override
    public void clearParameters() throws SQLException
    {
        statement.clearParameters();
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        // The query itself changes nothing, so the callback runs only for rows later written
        // through the wrapped result set.
        return wrap( statement.executeQuery() );
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        int count = statement.executeUpdate();
        // Called even when no row was affected (count 0).
        changed();
        return count;
    }

    @Override
    public boolean execute() throws SQLException
    {
        boolean hasResultSet = statement.execute();
        // Called after every execute, also when it produced a result set rather than an update
        // count.
        changed();
        return hasResultSet;
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        // Wrapped as well, so a result set reached after execute also notifies on written rows.
        return wrap( statement.getResultSet() );
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        return statement.getUpdateCount();
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        return statement.getMoreResults();
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        return statement.getMaxRows();
    }

    @Override
    public void setMaxRows( int max ) throws SQLException
    {
        statement.setMaxRows( max );
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        return statement.getQueryTimeout();
    }

    @Override
    public void setQueryTimeout( int seconds ) throws SQLException
    {
        statement.setQueryTimeout( seconds );
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return statement.getMetaData();
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        return statement.getParameterMetaData();
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return statement.getConnection();
    }

    @Override
    public void cancel() throws SQLException
    {
        statement.cancel();
    }

    @Override
    public void close() throws SQLException
    {
        // The command owns the statement: closing the command also closes it.
        super.close();
        statement.close();
    }

    @Override
    public String toString()
    {
        return commandName + ": " + statement;
    }
}
