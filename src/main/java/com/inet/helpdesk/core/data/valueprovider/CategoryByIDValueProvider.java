/*
 * Supplies the choices for a category field by loading the supporter-context values from the
 * ServerValuesConnector and restamping every entry, children included, with this provider's
 * registered id. notifyRegisteredId must be called before getData or getDefaultValue, since both
 * read the stored id, which stays 0 until then.
 */
package com.inet.helpdesk.core.data.valueprovider;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;

public class CategoryByIDValueProvider implements ServerValuesConnector.ValueProvider
{
    private String categoryField;
    private int yourId;

    public CategoryByIDValueProvider( String categoryField )
    {
        this.categoryField = categoryField;
    }

    @Override
    public String getFieldKey()
    {
        return categoryField;
    }

    @Override
    public void notifyRegisteredId( int yourId )
    {
        this.yourId = yourId;
    }

    @Override
    public ArrayList<Entry> getData( UserAccount account, boolean emptyValue ) throws ServerDataException
    {
        ServerValuesConnector svc = (ServerValuesConnector)ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
        // values of the registered type 4 in the supporter context
        ArrayList<Entry> data = svc.getData( ContextType.supporter, account, 4, false );
        // The emptyValue argument is never used, because the connector is always asked with false.
        updateTypeAndKey( data );
        return data;
    }

    /**
     * Recurses through the child lists, stopping at a null list. At each level it sets the type id
     * to this provider's id and clears the string key on the returned entries.
     */
    private void updateTypeAndKey( ArrayList<Entry> data )
    {
        if (data != null)
        {
            for( Entry e : data )
            {
                e.setTypeId( yourId );
                e.setStringKey( null );
                updateTypeAndKey( e.getChildren() );
            }
        }
    }

    @Override
    public boolean hasData( UserAccount account ) throws ServerDataException
    {
        return true;
    }

    @Override
    public boolean allowCustomValues()
    {
        return false;
    }

    @Override
    public boolean allowMultipleValues()
    {
        return false;
    }

    @Override
    public Entry getDefaultValue( UserAccount account ) throws ServerDataException
    {
        // The empty entry carries this provider's id, so it matches the ids of the list entries.
        return new Entry( yourId, EMPYT_VALUE_ID, "", "" );
    }

}
