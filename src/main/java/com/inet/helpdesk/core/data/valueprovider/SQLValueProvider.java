package com.inet.helpdesk.core.data.valueprovider;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This value provider loads data from a SQL table. The query has to deliver a key value pair.
 */
@InternalApi
public class SQLValueProvider implements ServerValuesConnector.ValueProvider
{
    private final String db;

    private final String table;

    /**
     * Protected so subclasses can build entries with the same registered type id.
     */
    protected int myId;

    private String valueColumn;

    private String displayColumn;

    private String refField;

    private boolean allowsEmptyValue;

    private String defaultStringKey;

    /**
     * Creates a new provider.
     *
     * @param db the name of the database that is used for the data
     * @param refField the ref field that uses the provider
     * @param table the table with the given data
     * @param valueColumn the column with the key values
     * @param displayColumn the column with the display string values
     * @param allowsEmptyValue true it allows the empty String as a possible option
     * @param defaultStringKey the default value
     */
    public SQLValueProvider( String db, String refField, String table, String valueColumn, String displayColumn, boolean allowsEmptyValue,
                             String defaultStringKey )
    {
        this.refField = refField;
        this.db = db;
        // Table and column names are concatenated into the SQL unquoted, so they must be valid
        // identifiers for the target database.
        this.table = table;
        this.valueColumn = valueColumn;
        this.displayColumn = displayColumn;
        this.allowsEmptyValue = allowsEmptyValue;
        this.defaultStringKey = defaultStringKey;
    }

    @Override
    public String getFieldKey()
    {
        return refField;
    }

    @Override
    public void notifyRegisteredId( int yourId )
    {
        this.myId = yourId;
    }

    @Override
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQL is generated in code. No manipulation possible." )
    public ArrayList<Entry> getData( UserAccount account, boolean emptyValue ) throws ServerDataException
    {
        ConnectionFactory factory = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        ArrayList<Entry> result = new ArrayList<>();
        if( emptyValue && allowsEmptyValue )
        {
            // Uses "".hashCode(), which is 0, as the id, so the empty option gets the same id a
            // fetched row with an empty key would get.
            result.add( new Entry( myId, "".hashCode(), "", "" ) );
        }
        // One connection, statement and result set per call, all closed by try-with-resources even
        // when reading fails.
        try (Connection con = factory.getConnection( db ); PreparedStatement pst = con.prepareStatement( "SELECT " + valueColumn + ", " + displayColumn + " FROM " + table );ResultSet rs = pst.executeQuery())
        {
            while( rs.next() )
            {
                // A NULL value becomes the string "null" and is hashed like any other key.
                String key = String.valueOf( rs.getObject( valueColumn ) );
                String display = String.valueOf( rs.getObject( displayColumn ) );
                // Ids come from String.hashCode, so equal keys always map to the same id and
                // different keys can still collide.
                Entry res = new Entry( myId, key.hashCode(), key, display );
                result.add( res );
            }
        }
        catch( SQLException e )
        {
            throw new ServerDataException( e );
        }
        return result;
    }

    @Override
    public boolean allowMultipleValues()
    {
        return false;
    }

    @Override
    public boolean allowCustomValues()
    {
        return false;
    }

    @Override
    public boolean hasData( UserAccount account ) throws ServerDataException
    {
        return true;
    }

    @Override
    public Entry getDefaultValue( UserAccount account ) throws ServerDataException
    {
        ArrayList<Entry> data = getData( account, false );
        // The size check only skips the loop; an empty result falls through to the empty entry.
        if( defaultStringKey != null && data != null && data.size() > 0 )
        {
            for( Entry e : data )
            {
                if( defaultStringKey.equals( e.getStringKey() ) )
                {
                    return e;
                }
            }
        }
        // The fallback uses the same id as the empty option in getData, so both represent the same
        // empty choice.
        return new Entry( myId, "".hashCode(), "", "" );
    }
}
