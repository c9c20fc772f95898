/*
 * Turns configured database queries into selectable values for ticket and user fields.
 * getQueryValueProviders reads the configured free-field settings and creates one provider for
 * each alias in the alias table that has a setting, carrying its database, query name and type.
 * Each provider's getData opens a connection to its database, looks up the named command and runs
 * it. Every non-empty string in the first column becomes an entry tagged with the id passed to
 * notifyRegisteredId. The setting's type decides whether the field takes several values, custom
 * input or neither.
 */
package com.inet.helpdesk.data.valueprovider;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.Freifeld;
import com.inet.helpdesk.config.FreifeldSetting;
import com.inet.helpdesk.config.FreifeldSettingList;
import com.inet.helpdesk.config.FreifeldType;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.data.ServerDataConnectorImpl;
import com.inet.helpdesk.shared.model.Field;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Provides the results of a configured query as values.
 */
public class QueryValueProvider implements ServerValuesConnector.ValueProvider
{
    /**
     * Configured free-field settings, read each time providers are created.
     */
    private static final ConfigValue<FreifeldSettingList> FREIFELDER = new ConfigValue<>( HDConfigKeys.FREIFELDER );

    /**
     * Pairs of configuration alias and field; the array order sets the order of the providers
     * returned by getQueryValueProviders.
     */
    private static final Object[][] ALIAS_TO_FIELD = {
                                                       {Freifeld.auftrag1, Field.TICKETDATA_TICKETFIELD1},
                                                       {Freifeld.auftrag2, Field.TICKETDATA_TICKETFIELD2},
                                                       {Freifeld.auftrag3, Field.TICKETDATA_TICKETFIELD3},
                                                       {Freifeld.auftrag4, Field.TICKETDATA_TICKETFIELD4},
                                                       {Freifeld.auftrag5, Field.TICKETDATA_TICKETFIELD5},
                                                       {Freifeld.auftrag6, Field.TICKETDATA_TICKETFIELD6},
                                                       {Freifeld.auftrag7, Field.TICKETDATA_TICKETFIELD7},
                                                       {Freifeld.kennung, Field.TICKETDATA_SPECIALFIELD},
                                                       {Freifeld.benutzer1, Field.USERDATA_USERFIELD1},
                                                       {Freifeld.benutzer2, Field.USERDATA_USERFIELD2},
                                                       {Freifeld.benutzer3, Field.USERDATA_USERFIELD3},
                                                       {Freifeld.benutzer4, Field.USERDATA_USERFIELD4},
                                                       {Freifeld.benutzer5, Field.USERDATA_USERFIELD5},
                                                       {Freifeld.abteilung, Field.USERDATA_DEPARTMENT}};

    private final String db;

    private final String command;

    private final boolean allowCustom;

    private final boolean allowMulti;

    private final String fieldKey;

    private int myId;

    /**
     * @param db the database name
     * @param command the query command name
     * @param allowCustom if true the data of the query should allow custom value, otherwise no
     * @param allowMulti if true multiple user defined data are possible, otherwise no
     * @param fieldKey key of field that is provided as data
     */
    public QueryValueProvider( String db, String command, boolean allowCustom, boolean allowMulti, String fieldKey )
    {
        // Example: a fieldKey equal to the name of Freifeld.auftrag3 becomes the name of
        // Field.TICKETDATA_TICKETFIELD3; a key that matches no alias is kept as given.
        String fieldKeyToSet = fieldKey;
        for( Object[] keyToField : ALIAS_TO_FIELD )
        {
            if( ((Freifeld)keyToField[0]).name().equals( fieldKey ) )
            {
                fieldKeyToSet = ((Field)keyToField[1]).name();
                break;
            }
        }
        this.fieldKey = fieldKeyToSet;

        this.db = db;
        this.command = command;
        this.allowCustom = allowCustom;
        this.allowMulti = allowMulti;
    }

    @Override
    public String getFieldKey()
    {
        return fieldKey;
    }

    @Override
    public void notifyRegisteredId( int yourId )
    {
        this.myId = yourId;
    }

    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
    public ArrayList<Entry> getData( UserAccount currentLogin, boolean isInitial ) throws ServerDataException
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        ConnectionFactory factory = spm.getSingleInstance( ConnectionFactory.class );

        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;

        ArrayList<Entry> result = new ArrayList<>();
        // The empty entry is added only on the initial request of a single-value field;
        // multi-value fields never get it.
        if( isInitial && !allowMulti )
        {
            result.add( new Entry( myId, "".hashCode(), "", "" ) );
        }

        try
        {
            con = factory.getConnection( db );
            
            // The command is looked up by name. Anything other than a String ends the call with
            // null, and the finally block still closes the connection opened above.
            Object query = factory.getCommand( command );
            if (!(query instanceof String))
                return null;
            
            // The statement text comes straight from the command and no parameters are bound.
            pst = con.prepareStatement( query.toString() );

            rs = pst.executeQuery();
            while( rs.next() )
            {
                // Only the first column is read; its text is passed twice to the entry along with
                // its hash code, and null or empty strings are skipped.
                String key = rs.getString( 1 );

                if( !StringFunctions.isEmpty( key ) )
                {
                    Entry res = new Entry( myId, key.hashCode(), key, key );
                    result.add( res );
                }
            }
        }
        catch( SQLException e )
        {
            throw new ServerDataException( e );
        }
        finally
        {
            ServerDataConnectorImpl.closeAll( con, pst, rs );
        }

        // Unlike OrderFieldValuesProvider, an empty result is returned as an empty list, not null.
        return result;
    }

    @Override
    public boolean allowMultipleValues()
    {
        return allowMulti;
    }

    @Override
    public boolean allowCustomValues()
    {
        // Multi-value fields never report custom values, even when the provider was constructed
        // with allowCustom true.
        return allowCustom && !allowMulti;
    }

    /**
     * @return all query value providers
     */
    public static List<ServerValuesConnector.ValueProvider> getQueryValueProviders()
    {
        List<ServerValuesConnector.ValueProvider> result = new ArrayList<>();
        FreifeldSettingList list = FREIFELDER.get();

        for( int i = 0; i < ALIAS_TO_FIELD.length; i++ )
        {
            Object[] valueToField = ALIAS_TO_FIELD[i];
            Freifeld value = (Freifeld)valueToField[0];
            // Only the first setting for each alias is used; later duplicates are ignored.
            FreifeldSetting setting = list.stream().filter( s -> s.getFreifeld() == value ).findFirst().orElse( null );
            if( setting != null )
            {
                String db = setting.getDatabase();
                String command = setting.getQueryName();
                // Both flags are derived from the same type, so a provider built here has at most
                // one of them set.
                boolean allowCustom = setting.getFreifeldType() == FreifeldType.Editable;
                boolean allowMulti = setting.getFreifeldType() == FreifeldType.Multi;
                Field field = (Field)valueToField[1];
                // The field name is passed as the key, so the alias lookup in the constructor
                // leaves it as is unless a field name equals an alias name.
                String fieldKey = field.name();
                result.add( new QueryValueProvider( db, command, allowCustom, allowMulti, fieldKey ) );
            }
        }

        return result;
    }

    @Override
    public boolean hasData( UserAccount currentLogin ) throws ServerDataException
    {
        // Always true without running the query, so a CombinedValueProvider that contains this
        // provider always reports data.
        return true;
    }

    @Override
    public Entry getDefaultValue( UserAccount currentLogin )
    {
        return new Entry( myId, "".hashCode(), "", "" );
    }
}
