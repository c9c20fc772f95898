/*
 * Builds the selectable values of a ticket field from a text stored in the settings table,
 * filtered by whether the current login counts as a supporter. getData reads the text for the
 * field's language setting id, splits it into lines and turns each marked line into an entry
 * carrying the id received through notifyRegisteredId. For the third ticket field it also adds
 * values from the row of the login's location. hasData and the default value use the same id, so
 * notifyRegisteredId should run before any data is requested; otherwise entries carry id 0.
 */
package com.inet.helpdesk.data.valueprovider;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.data.ServerDataConnectorImpl;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Provides the values of an order field from the settings table.
 */
public class OrderFieldValuesProvider implements ServerValuesConnector.ValueProvider
{
    private int myId;

    private final Field field;

    /**
     * @param field the field
     */
    public OrderFieldValuesProvider( Field field )
    {
        this.field = field;
    }

    @Override
    public String getFieldKey()
    {
        return field.name();
    }

    @Override
    public void notifyRegisteredId( int yourId )
    {
        this.myId = yourId;
    }

    @Override
    public ArrayList<Entry> getData( UserAccount currentLogin, boolean isInitial ) throws ServerDataException
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        ConnectionFactory connectionFactory = spm.getSingleInstance( ConnectionFactory.class );

        Connection con = null;
        PreparedStatement stm = null;
        ResultSet rs = null;

        ArrayList<Entry> result = new ArrayList<>();
        if( isInitial )
        {
            // The leading empty entry lets the field be left blank; when it is added the result is
            // never empty, so getData cannot return null.
            result.add( new Entry( myId, "".hashCode(), "", "" ) );
        }

        try
        {
            con = connectionFactory.getConnection();
            stm = con.prepareStatement( "SELECT Beschreibung FROM tblSettings WHERE SetID=?" );
            stm.setInt( 1, field.getLanguageSetID() );
            rs = stm.executeQuery();
            // Without a settings row, only the optional empty entry is returned.
            if( rs.next() )
            {
                // Supporters are logins with dispatcher or ticket-resource permissions, or
                // resource members; only they see lines marked with '*'.
                boolean isSupporter = SystemPermissionChecker.hasAnyPermission( currentLogin,
                                                                                new Permission[] { HdPermissions.DISPATCHER,
                                                                                HdPermissions.TICKET_RESOURCES_READ,
                                                                                HdPermissions.TICKET_RESOURCES_READ_WRITE } )
                        || HDUsersAndGroups.isResourceMember( currentLogin );
                result.addAll( getResourceFromSetting( rs.getString( 1 ), isSupporter ) );
                
                if (field == Field.TICKETDATA_TICKETFIELD3)
                {
                    // The first statement and result set are closed here because the variables are
                    // reused for the location query, and only the last ones reach closeAll.
                    rs.close();
                    stm.close();
                    
                    stm = con.prepareStatement( "SELECT Werte FROM tblGebaeude WHERE GebID=?" );
                    // The location id of the current login selects the row whose Werte text uses
                    // the same line format as the settings text.
                    stm.setInt(1, (int) currentLogin.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) );
                    rs = stm.executeQuery();
                    if (rs.next())
                    {
                        result.addAll( getResourceFromSetting( rs.getString( 1 ), isSupporter ) );
                    }
                }
            }
        }
        catch( SQLException e )
        {
            throw new ServerDataException( e );
        }
        finally
        {
            ServerDataConnectorImpl.closeAll( con, stm, rs );
        }

        // Null rather than an empty list signals no data, and hasData relies on this.
        return result.size() > 0 ? result : null;
    }

    private ArrayList<Entry> getResourceFromSetting( String resources, boolean isSupporter )
    {
        ArrayList<Entry> result = new ArrayList<Entry>();
        if( resources == null )
        {
            return result;
        }
        
        // lines with '#' are visible to everyone, lines with '*' only to supporters
        for( String part : resources.split( "\\n" ) )
        {
            if( (isSupporter && part.startsWith( "*" )) || part.startsWith( "#" ) )
            {
                part = part.substring( 1 );
                // Example: the text "#A\n*B\n#" yields A for everyone, adds B for supporters and
                // drops the bare marker; lines without a marker are ignored.
                if( part.length() > 0 )
                {
                    result.add( new Entry( myId, part.hashCode(), part, part ) );
                }
            }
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
    public boolean hasData( UserAccount currentLogin ) throws ServerDataException
    {
        // Called with isInitial false so the empty entry cannot make the result non-null.
        ArrayList<Entry> data = getData( currentLogin, false );
        return data != null;
    }

    @Override
    public Entry getDefaultValue( UserAccount currentLogin )
    {
        return new Entry( myId, "".hashCode(), "", "" );
    }
}
