package srv;

import com.inet.jj.srv.JavaCommand;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the server commands that take named parameters: every value set with setObject(String,
 * Object) (or a typed named setter) is kept under its name, and the command reads it with
 * {@link #get(String)} or {@link #getIntValueForKey(String, int)} when it runs on its connection.
 */
public abstract class AbstractJavaCommand extends JavaCommand
{
    /**
     * Stored as given and returned by getConnection; this class never opens or closes it.
     */
    private final Connection          connection;

    /**
     * Names match exactly as strings. A null value counts the same as an unset name in
     * getIntValueForKey.
     */
    private final Map<String, Object> values = new HashMap<>();

    /**
     * @param connection the connection the command works on
     */
    protected AbstractJavaCommand( Connection connection )
    {
        this.connection = connection;
    }

    /**
     * Returns the constructor's connection, not one derived from the parameters.
     */
    @Override
    public Connection getConnection() throws SQLException
    {
        return connection;
    }

    /**
     * Keeps the value under the name; a later value with the same name replaces it.
     */
    @Override
    public void setObject( String parameterName, Object x ) throws SQLException
    {
        values.put( parameterName, x );
    }

    /**
     * @param key the parameter name
     * @return the value set for the name, null if none was set
     */
    protected Object get( String key )
    {
        return values.get( key );
    }

    /**
     * @param key the parameter name
     * @param defaultValue the value if none was set
     * @return the value set for the name as int: a number as its int value, a text parsed, a boolean as
     *         1 or 0; the default value if none or null was set
     * @throws NumberFormatException if the value is a text that is not an int
     */
    protected int getIntValueForKey( String key, int defaultValue )
    {
        // A value of null falls back to the default just like a missing name.
        Object value = values.get( key );
        if( value == null )
        {
            return defaultValue;
        }
        if( value instanceof Number )
        {
            // Truncates and can wrap. 2.9 gives 2, and a Long of 4294967297 gives 1.
            return ((Number)value).intValue();
        }
        if( value instanceof Boolean )
        {
            return ((Boolean)value).booleanValue() ? 1 : 0;
        }
        // Only surrounding blanks are tolerated: " 42 " gives 42, while "4.0" or "" throws
        // NumberFormatException.
        return Integer.parseInt( value.toString().trim() );
    }

    @Override
    public void clearParameters() throws SQLException
    {
        // Removes every name, so after this get returns null and getIntValueForKey returns its
        // default for all keys.
        values.clear();
    }
}
