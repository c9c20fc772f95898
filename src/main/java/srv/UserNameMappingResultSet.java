package srv;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import srv.controller.ticket.attributes.User;

/**
 * For the old client, which knows users by their user name: the id column (e.g. "UsrID as UserID")
 * holds the numeric user id in the database, and this result set gives the user's name in its place
 * (getString, getObject, and VARCHAR in the meta data). The name is the one {@link User#getName()}
 * gives: the first login name, else the display name. An id without a user account gives null. All
 * other columns are passed through.
 */
public class UserNameMappingResultSet extends ResultSetDelegate
{
    private final String               idColumn;

    /**
     * -1 until the first lookup. After it, 0 if no column has the label; 0 matches no requested
     * index, since JDBC columns start at 1.
     */
    private int                        idColumnIndex = -1;

    /**
     * Names by user id for this result set. An id without an account maps to null, which
     * computeIfAbsent does not store, so that id is looked up again on each read.
     */
    private final Map<Integer, String> names         = new HashMap<>();

    /**
     * @param rs the result set with the user ids
     * @param idColumn the label of the column that holds the user ids
     */
    public UserNameMappingResultSet( ResultSet rs, String idColumn )
    {
        super( rs );
        this.idColumn = idColumn;
    }

    /**
     * @return the index of the id column, 0 if the result set has no such column
     */
    private int getIdColumnIndex() throws SQLException
    {
        if( idColumnIndex == -1 )
        {
            idColumnIndex = 0;
            // Uses the wrapped meta data, not the proxy of getMetaData, so the labels are the
            // original ones.
            ResultSetMetaData meta = super.getMetaData();
            for( int i = 1; i <= meta.getColumnCount(); i++ )
            {
                if( idColumn.equalsIgnoreCase( meta.getColumnLabel( i ) ) )
                {
                    idColumnIndex = i;
                    break;
                }
            }
        }
        return idColumnIndex;
    }

    private String getUserName( int columnIndex ) throws SQLException
    {
        int id = super.getInt( columnIndex );
        // getInt gives 0 for SQL NULL, so wasNull tells a NULL id apart from id 0.
        if( super.wasNull() )
        {
            return null;
        }
        return names.computeIfAbsent( Integer.valueOf( id ), key -> {
            UserAccount account = HDUsersAndGroups.getUserAccount( key.intValue() );
            return account == null ? null : new User( account ).getName();
        } );
    }

    @Override
    public String getString( int columnIndex ) throws SQLException
    {
        if( columnIndex == getIdColumnIndex() )
        {
            return getUserName( columnIndex );
        }
        return super.getString( columnIndex );
    }

    @Override
    public String getString( String columnLabel ) throws SQLException
    {
        // Goes through the index overload, so the id column is mapped when read by label too.
        return getString( findColumn( columnLabel ) );
    }

    @Override
    public Object getObject( int columnIndex ) throws SQLException
    {
        if( columnIndex == getIdColumnIndex() )
        {
            return getUserName( columnIndex );
        }
        return super.getObject( columnIndex );
    }

    @Override
    public Object getObject( String columnLabel ) throws SQLException
    {
        return getObject( findColumn( columnLabel ) );
    }

    /**
     * The meta data of the wrapped result set, with the id column as VARCHAR.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        ResultSetMetaData meta = super.getMetaData();
        int mapped = getIdColumnIndex();
        if( mapped == 0 )
        {
            return meta;
        }
        return (ResultSetMetaData)Proxy.newProxyInstance( ResultSetMetaData.class.getClassLoader(), new Class<?>[] { ResultSetMetaData.class }, ( proxy, method, args ) -> {
            // Only calls whose single argument is the mapped column index are changed. args is
            // null for methods without arguments, such as getColumnCount.
            if( args != null && args.length == 1 && Integer.valueOf( mapped ).equals( args[0] ) )
            {
                switch( method.getName() )
                {
                    case "getColumnType":
                        return Integer.valueOf( Types.VARCHAR );
                    case "getColumnTypeName":
                        return "VARCHAR";
                    case "getColumnClassName":
                        return String.class.getName();
                    default:
                }
            }
            try
            {
                return method.invoke( meta, args );
            }
            catch( InvocationTargetException e )
            {
                // Rethrows the exception of the wrapped meta data itself instead of the reflection
                // wrapper.
                throw e.getCause();
            }
        } );
    }
}
