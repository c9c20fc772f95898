/*
 * Merges several value providers registered for one field into a single provider. The first
 * provider passed to the constructor sets the field key, and later ones are added with addProvider
 * and then asked in the order they were added. Every delegate receives the registration id. Value
 * lists are joined end to end, and the boolean checks and the default value come from the first
 * delegate that gives a positive or non-null answer.
 */
package com.inet.helpdesk.data.valueprovider;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * A provider that acts as proxy for several providers of the same field and combines their values.
 */
public class CombinedValueProvider implements ServerValuesConnector.ValueProvider
{

    /**
     * Delegates, asked in the order they were added; the list is never empty because the
     * constructor adds the first one.
     */
    private List<ServerValuesConnector.ValueProvider> providers = new ArrayList<>();

    private String fieldKey;

    /**
     * Constructor
     * 
     * @param provider the first provider
     */
    public CombinedValueProvider( ServerValuesConnector.ValueProvider provider )
    {
        this.providers.add( provider );
        // The key is read once from the first provider; providers added later do not change it.
        this.fieldKey = provider.getFieldKey();
    }

    /**
     * Adds a further value provider to this combined value provider.
     * 
     * @param provider the additional value provider
     */
    public void addProvider( ServerValuesConnector.ValueProvider provider )
    {
        this.providers.add( provider );
    }

    @Override
    public String getFieldKey()
    {
        return fieldKey;
    }

    @Override
    public void notifyRegisteredId( int yourId )
    {
        // Every delegate receives the same id.
        for( ServerValuesConnector.ValueProvider p : this.providers )
        {
            p.notifyRegisteredId( yourId );
        }
    }

    @Override
    public ArrayList<Entry> getData( UserAccount currentLogin, boolean isInitial ) throws ServerDataException
    {
        ArrayList<Entry> result = new ArrayList<>();
        for( ServerValuesConnector.ValueProvider p : this.providers )
        {

            // Example: if the first provider returns null and the second returns a list, the
            // second still sees isInitial as passed in and the third sees false. A non-null but
            // empty list also clears the flag.
            ArrayList<Entry> data = p.getData( currentLogin, isInitial );
            if( data != null )
            {
                // only the first provider with data may add the empty value
                isInitial = false;
                result.addAll( data );
            }
        }
        return result;
    }

    @Override
    public boolean allowMultipleValues()
    {
        for( ServerValuesConnector.ValueProvider p : this.providers )
        {
            if( p.allowMultipleValues() )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean allowCustomValues()
    {
        for( ServerValuesConnector.ValueProvider p : this.providers )
        {
            // True only when some delegate allows custom values and no delegate allows multiple
            // values, the same rule QueryValueProvider applies to its own two flags.
            if( p.allowCustomValues() && !allowMultipleValues() )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasData( UserAccount currentLogin ) throws ServerDataException
    {
        for( ServerValuesConnector.ValueProvider p : this.providers )
        {
            if( p.hasData( currentLogin ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Entry getDefaultValue( UserAccount currentLogin ) throws ServerDataException
    {
        for( ServerValuesConnector.ValueProvider p : this.providers )
        {
            // The first non-null default wins, so the order of addition decides the default.
            Entry defaultValue = p.getDefaultValue( currentLogin );
            if( defaultValue != null )
            {
                return defaultValue;
            }
        }
        return null;
    }
}
