/*
 * Decides, for the seven custom ticket fields, whether they get edit settings and which values
 * they offer for selection. Both public methods map the field key to its Freifeld and pick the
 * matching entry from the FREIFELDER configuration. For the first three fields they then fall back
 * to, or add, values read from tblSettings, and for the third field also from the user's building
 * in tblGebaeude. In that text, a line starting with "#" is a value for everyone and a line
 * starting with "*" is for supporters only. JDBC resources are opened on each call and closed
 * through closeQuietly.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.Freifeld;
import com.inet.helpdesk.config.FreifeldSetting;
import com.inet.helpdesk.config.FreifeldSettingList;
import com.inet.helpdesk.config.FreifeldType;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldCustomField;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOption;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectOptions;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Provides edit settings and selectable values for the custom ticket fields.
 */
public class CustomFieldDefinitionEditInformations
{

    /**
     * Read through get() on each call rather than held as a list in this class.
     */
    private static final ConfigValue<FreifeldSettingList> FREIFELDER = new ConfigValue( HDConfigKeys.FREIFELDER );

    /**
     * Returns the configured setting for the given custom field, or a new setting if the field has predefined values.
     *
     * @param user the current user
     * @param field the custom field
     * @return the setting or null
     */
    public static FreifeldSetting getEditInformation( UserAccount user,
                                                      TicketFieldCustomField field )
    {
        // The loop does not stop at the first hit, so the last setting whose Freifeld matches
        // wins.
        Freifeld correspondingFreifeld = getCorrespondingFreifeld( field );
        FreifeldSettingList customFeldList = FREIFELDER.get();
        FreifeldSetting fs = null;
        for( FreifeldSetting freifeldSetting : customFeldList )
        {
            if( freifeldSetting.getFreifeld().equals( correspondingFreifeld ) )
            {
                fs = freifeldSetting;
            }
        }
        // For custom4 to custom7, the configured setting is returned as is, possibly null, without
        // looking at the database.
        if( field.getKey().equals( "custom4" ) || field.getKey().equals( "custom5" ) || field.getKey().equals( "custom6" )
            || field.getKey().equals( "custom7" ) )
        {
            return fs;
        }
        // For the other keys, a missing setting is replaced by a bare FreifeldSetting when the
        // database holds at least one selectable line.
        boolean hasContent = fs != null;
        if( !hasContent )
        {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            ConnectionFactory connectionFactory = spm.getSingleInstance( ConnectionFactory.class );
            Connection con = null;
            PreparedStatement stm = null;
            ResultSet rs = null;
            Field oldField = HDFieldLocator.getOldDbFieldForNewField( field );
            try
            {
                con = connectionFactory.getConnection();
                stm = con.prepareStatement( "SELECT Beschreibung FROM tblSettings WHERE SetID=?" );
                // The text row is selected by the language set ID of the field's old database
                // counterpart.
                stm.setInt( 1, oldField.getLanguageSetID() );
                rs = stm.executeQuery();
                if( rs.next() )
                {
                    final boolean isSupporter = HDUsersAndGroups.isSupporter( user );
                    Predicate<String> predicate = new Predicate<String>()
                    {
                        @Override
                        public boolean test( String line )
                        {
                            // Precedence makes this (isSupporter and starts with "*") or starts
                            // with "#". A "#" line counts for everyone and a "*" line only for
                            // supporters, so a text holding just "*Printer" has content for a
                            // supporter but not for anyone else.
                            return isSupporter && line.startsWith( "*" ) || line.startsWith( "#" );
                        }
                    };

                    String settingTxt = rs.getString( 1 );
                    if( settingTxt != null )
                    {
                        // findAny only asks whether at least one line qualifies; the values
                        // themselves are not kept here.
                        hasContent = Arrays.stream( settingTxt.split( "\\n" ) ).filter( predicate ).findAny().isPresent();
                    }
                    // Building values are only consulted when the settings text gave nothing and
                    // the field is the third one.
                    if( !hasContent && oldField == Field.TICKETDATA_TICKETFIELD3 )
                    {
                        // The first result set and statement are closed here because the variables
                        // are reused; the finally block only closes the last ones.
                        rs.close();
                        stm.close();
                        //check gebäude
                        stm = con.prepareStatement( "SELECT Werte FROM tblGebaeude WHERE GebID=?" );
                        // The building row is the one for the user's location ID.
                        stm.setInt( 1, user.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) );
                        rs = stm.executeQuery();
                        if( rs.next() )
                        {
                            String gebTxt = rs.getString( 1 );
                            if( gebTxt != null )
                            {
                                hasContent = Arrays.stream( gebTxt.split( "\\n" ) ).filter( predicate ).findAny().isPresent();
                            }
                        }
                    }
                }
            }
            catch( SQLException e )
            {
                // On a database error, hasContent keeps whatever was found before the failure.
                HDLogger.error( e );
            }
            finally
            {
                closeQuietly( rs );
                closeQuietly( stm );
                closeQuietly( con );
            }

            if( hasContent )
            {
                // The new setting carries only the Freifeld; its presence marks the field as
                // having values to pick from.
                fs = new FreifeldSetting( correspondingFreifeld );
            }
        }
        return fs;
    }

    /**
     * Returns the selectable values for the given custom field.
     *
     * @param user the current user
     * @param field the custom field
     * @param createEmptyOption whether an empty option is added for single value fields
     * @return the options, or null if the configured command is not a query string
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "SQL ist provided internally and is hard coded." )
    public static SelectOptions getData( UserAccount user,
                                         TicketFieldCustomField field,
                                         boolean createEmptyOption )
    {
        ArrayList<SelectOption> options = new ArrayList<>();
        Freifeld correspondingFreifeld = getCorrespondingFreifeld( field );
        FreifeldSettingList customFeldList = FREIFELDER.get();
        FreifeldSetting fs = null;
        for( FreifeldSetting freifeldSetting : customFeldList )
        {
            if( freifeldSetting.getFreifeld().equals( correspondingFreifeld ) )
            {
                fs = freifeldSetting;
            }
        }
        if( fs != null )
        {
            String db = fs.getDatabase();
            String command = fs.getQueryName();

            boolean multi = fs.getFreifeldType() == FreifeldType.Multi;

            ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
            Connection con = null;
            PreparedStatement pst = null;
            ResultSet rs = null;
            // Single-value fields get a leading option with an empty key and label when asked;
            // Multi fields never do.
            if( createEmptyOption && !multi )
            {
                options.add( new SelectOption( "", "" ) );
            }
            try
            {
                // The setting names both the database connection and a command. Only a command
                // that resolves to a String is run as SQL; otherwise null is returned, and the
                // finally block still closes the connection.
                con = factory.getConnection( db );
                Object cmd = factory.getCommand( command );
                if( !(cmd instanceof String) )
                {
                    return null;
                }
                // The SQL text is whatever getCommand returned for the configured query name, and
                // it runs without parameters.
                pst = con.prepareStatement( cmd.toString() );
                rs = pst.executeQuery();
                while( rs.next() )
                {
                    // Only the first column is used, as both key and label. Empty values are
                    // dropped and duplicates are kept.
                    String key = rs.getString( 1 );
                    if( !StringFunctions.isEmpty( key ) )
                    {
                        options.add( new SelectOption( key, key ) );
                    }
                }
            }
            catch( SQLException e )
            {
                HDLogger.error( e );
            }
            finally
            {
                closeQuietly( rs );
                closeQuietly( pst );
                closeQuietly( con );
            }
        }
        // For custom1 to custom3, the predefined lines are appended after any query results,
        // whether or not a setting exists.
        if( field.getKey().equals( "custom1" ) || field.getKey().equals( "custom2" ) || field.getKey().equals( "custom3" ) )
        {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            ConnectionFactory connectionFactory = spm.getSingleInstance( ConnectionFactory.class );
            Connection con = null;
            PreparedStatement stm = null;
            ResultSet rs = null;
            // Same source text as in getEditInformation: the language set ID of the field's old
            // database field selects the row.
            Field oldField = HDFieldLocator.getOldDbFieldForNewField( field );
            try
            {
                con = connectionFactory.getConnection();
                stm = con.prepareStatement( "SELECT Beschreibung FROM tblSettings WHERE SetID=?" );
                stm.setInt( 1, oldField.getLanguageSetID() );
                rs = stm.executeQuery();
                if( rs.next() )
                {
                    final boolean isSupporter = HDUsersAndGroups.isSupporter( user );
                    Predicate<String> predicate = new Predicate<String>()
                    {
                        @Override
                        public boolean test( String line )
                        {
                            return isSupporter && line.startsWith( "*" ) || line.startsWith( "#" );
                        }
                    };

                    String settingTxt = rs.getString( 1 );
                    if( settingTxt != null )
                    {
                        List<String> ticketFreifeld = Arrays.stream( settingTxt.split( "\\n" ) ).filter( predicate ).collect(
                                                                                                                              Collectors.toList() );
                        for( String string : ticketFreifeld )
                        {
                            // The marker character is cut off and the rest trimmed, so "*Printer
                            // \r" becomes "Printer".
                            string = string.substring( 1 ).trim();
                            options.add( new SelectOption( string, string ) );
                        }
                    }
                    // Unlike getEditInformation, building values are added for the third field
                    // even when the settings text already gave some.
                    if( oldField == Field.TICKETDATA_TICKETFIELD3 )
                    {
                        rs.close();
                        stm.close();
                        //check gebäude
                        stm = con.prepareStatement( "SELECT Werte FROM tblGebaeude WHERE GebID=?" );
                        stm.setInt( 1, user.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) );
                        rs = stm.executeQuery();
                        if( rs.next() )
                        {
                            String gebTxt = rs.getString( 1 );
                            if( gebTxt != null )
                            {
                                List<String> ticketFreifeld = Arrays.stream( gebTxt.split( "\\n" ) ).filter( predicate ).collect(
                                                                                                                                 Collectors.toList() );
                                for( String string : ticketFreifeld )
                                {
                                    string = string.substring( 1 ).trim();
                                    options.add( new SelectOption( string, string ) );
                                }
                            }
                        }
                    }
                }
            }
            catch( SQLException e )
            {
                HDLogger.error( e );
            }
            finally
            {
                closeQuietly( rs );
                closeQuietly( stm );
                closeQuietly( con );
            }
        }
        // The count passed along equals the number of options collected, including the blank one.
        return new SelectOptions( options, options.size() );
    }

    /**
     * Closes the given resource and ignores any error.
     *
     * @param closeable the resource, may be null
     */
    private static void closeQuietly( AutoCloseable closeable )
    {
        // Any Throwable from close is swallowed, not only exceptions, so one failing close does
        // not stop the others in a finally block.
        try
        {
            if( closeable != null )
            {
                closeable.close();
            }
        }
        catch( Throwable e )
        {
            // ignore
        }
    }

    /**
     * Maps the custom ticket field to its configuration key.
     *
     * @param ticketField the ticket field
     * @return the corresponding Freifeld or null
     */
    private static Freifeld getCorrespondingFreifeld( TicketField<?> ticketField )
    {
        // Keys outside custom1 to custom7 map to null, which equals no configured setting's
        // Freifeld.
        switch( ticketField.getKey() )
        {
            case "custom1":
                return Freifeld.auftrag1;
            case "custom2":
                return Freifeld.auftrag2;
            case "custom3":
                return Freifeld.auftrag3;
            case "custom4":
                return Freifeld.auftrag4;
            case "custom5":
                return Freifeld.auftrag5;
            case "custom6":
                return Freifeld.auftrag6;
            case "custom7":
                return Freifeld.auftrag7;
            default:
                return null;
        }
    }
}
