package com.inet.helpdesk.core.data.valueprovider;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.shared.model.Field;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This value provider loads data from a custom query. The query has to deliver a key value pair.
 */
@InternalApi
public class KeyValueQueryValueProvider implements ServerValuesConnector.ValueProvider
{
    /**
     * Name of the database passed to the connection factory, not a connection; a new connection is
     * opened for every getData call.
     */
    private final String db;

    /**
     * Key of a named command resolved by the connection factory, not SQL text itself.
     */
    private final String command;

    /**
     * Type id stamped on every entry produced; 0 until notifyRegisteredId is called.
     */
    private int myId;

    private String valueColumn;

    private String displayColumn;

    private String refField;

    private boolean allowsEmptyValue;

    /**
     * Compared against entry string keys, so it must match the text form of a value in
     * valueColumn.
     */
    private String defaultStringKey;

    /**
     * Creates a new provider.
     *
     * @param db the name of the database that is used for the data
     * @param refField the ref field that uses the provider
     */
    public KeyValueQueryValueProvider( String db, Field refField )
    {
        this.refField = refField.name();
        this.db = db;
        // Only the language field is mapped here; any other field fails fast so a provider cannot
        // exist without a query.
        switch( refField )
        {
            case USERDATA_LANGUAGE :
                command = "Sprachen";
                valueColumn = "SprID";
                displayColumn = "Sprache";
                allowsEmptyValue = false;
                defaultStringKey = "xx";
                break;
            default :
                throw new IllegalArgumentException( "KeyValueQueryValueProvider not implemented for field " + refField );
        }
    }

    /**
     * Creates a new provider.
     *
     * @param db the name of the database that is used for the data
     * @param refField the ref field that uses the provider
     * @param command the name of the command that will be executed to generate the data
     * @param valueColumn the column with the key values
     * @param displayColumn the column with the display string values
     * @param allowsEmptyValue true it allows the empty String as a possible option
     * @param defaultStringKey the default value
     */
    public KeyValueQueryValueProvider( String db, String refField, String command, String valueColumn, String displayColumn, boolean allowsEmptyValue,
                                       String defaultStringKey )
    {
        this.refField = refField;
        this.db = db;
        this.command = command;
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
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Query is hard coded. No user manipulation possible." )
    public ArrayList<Entry> getData( UserAccount account, boolean emptyValue ) throws ServerDataException
    {
        ConnectionFactory factory = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        ArrayList<Entry> result = new ArrayList<>();
        // The empty option is added only when both the caller asks for it and the provider permits
        // it, and it is always placed first.
        if( emptyValue && allowsEmptyValue )
        {
            result.add( new Entry( myId, EMPYT_VALUE_ID, "", "" ) );
        }
        try(Connection con = factory.getConnection( db ))
        {
            Object query = factory.getCommand( command );
            // A command that is missing or not a String yields null rather than an exception, so
            // callers must handle a null list.
            if( !(query instanceof String) )
            {
                return null;
            }
            try(PreparedStatement pst = con.prepareStatement( query.toString() );
                ResultSet rs = pst.executeQuery())
            {
                while( rs.next() )
                {
                    // String.valueOf turns a NULL column into the text "null", which then becomes
                    // a regular key.
                    String key = String.valueOf( rs.getObject( valueColumn ) );
                    String display = String.valueOf( rs.getObject( displayColumn ) );
                    // The numeric id is derived from the key text, so two distinct keys with the
                    // same hash collide; for example "Aa" and "BB" both hash to 2112.
                    Entry res = new Entry( myId, key.hashCode(), key, display );
                    result.add( res );
                }
            }
        }
        catch( SQLException e )
        {
            // Connection, statement and result set are closed before this wrapper is thrown.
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
        // Runs the full query on every call, without the empty option, so the default is always a
        // real row or the fallback.
        ArrayList<Entry> data = getData( account, false );
        if( defaultStringKey != null && data != null )
        {
            for( Entry e : data )
            {
                if( defaultStringKey.equals( e.getStringKey() ) )
                {
                    return e;
                }
            }
        }
        // Returned when no key is configured, the query yielded null, or no row matches the
        // default key.
        return new Entry( myId, EMPYT_VALUE_ID, "", "" );
    }
}
