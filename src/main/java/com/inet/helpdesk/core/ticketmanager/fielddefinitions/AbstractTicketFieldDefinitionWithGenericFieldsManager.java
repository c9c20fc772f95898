package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.Field;

import java.net.URL;

/**
 * Field definition for a field whose values are managed by a {@link GenericFieldsManager}.
 */
@InternalApi
public abstract class AbstractTicketFieldDefinitionWithGenericFieldsManager extends TicketFieldDefinition
{

    /**
     * Manages all instances of the generic field and hands out their values and icons by ID
     */
    private GenericFieldsManager<?> fieldsManager;

    /**
     * The field instance for which this field definition is created for
     */
    private Field<Integer> fieldInstance;

    /**
     * Creates the field definition for the given field(instance) <code>attribute</code>.
     *
     * @param attribute the field instance passed to users and groups
     * @param fieldsManager a generic fields manager instance which hands you the values for the ID of the given
     *            <code>attribute</code>
     */
    public AbstractTicketFieldDefinitionWithGenericFieldsManager( TicketAttribute<Integer> attribute,
                                                                  GenericFieldsManager<?> fieldsManager )
    {
        super( attribute, true, true );
        this.fieldInstance = attribute;
        this.fieldsManager = fieldsManager;
    }

    /**
     * Creates the field definition for the given field <code>field</code>.
     *
     * @param field the ticket field
     * @param fieldsManager a generic fields manager instance which hands you the values for the ID of the given
     *            <code>field</code>
     */
    public AbstractTicketFieldDefinitionWithGenericFieldsManager( TicketField<Integer> field,
                                                                  GenericFieldsManager<?> fieldsManager )
    {
        super( field, true, true );
        this.fieldInstance = field;
        this.fieldsManager = fieldsManager;
    }

    @Override
    public String getDisplayValue( TicketVO openTicket )
    {
        // The stored value is the numeric ID of an entry in the fields manager, not the displayed
        // text.
        Integer id = openTicket.getFieldOrAttributeValue( fieldInstance );
        if( id == null )
        {
            return null;
        }

        // A ticket field formats its own value; only an attribute falls back to the fields manager
        // lookup.
        if( fieldInstance instanceof TicketField )
        {
            return ((TicketField<Integer>)fieldInstance).valueToString( id );
        }

        FieldVO data = fieldsManager.get( id );
        // An ID the manager no longer knows yields null instead of failing.
        return data == null ? null : data.getDisplayValue();
    }

    @Override
    public String getValueAsStringForIcon( TicketVO openTicket )
    {
        Object id = openTicket.getFieldOrAttributeValue( fieldInstance );
        if( id == null )
        {
            return null;
        }

        // The ID is turned into a string here and parsed back in getIconForValue, so both must
        // agree on plain decimal integers.
        return String.valueOf( id );
    }

    @Override
    public URL getIconForValue( String tickets, int size )
    {
        // Null or empty means no value; anything else must parse as an integer or parseInt throws.
        if( StringFunctions.isEmpty( tickets ) )
        {
            return null;
        }

        return fieldsManager.getIcon( Integer.parseInt( tickets ), size );
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        // Groups are keyed by the stored ID; the key arrives as a string and is parsed back before
        // lookup.
        return new ByIDSortGroupInformation( fieldInstance.getKey(), key -> {
            FieldVO fieldVO = fieldsManager.get( Integer.parseInt( key ) );

            String title = null;
            boolean hasIcon = false;
            // Only entries with a non-empty display value get an icon; unknown IDs and blank
            // values share the localized unset title.
            if( fieldVO != null && !StringFunctions.isEmpty( fieldVO.getDisplayValue() ) )
            {
                title = fieldVO.getDisplayValue();
                hasIcon = true;
            }
            else
            {
                title = Tickets.MSG.getMsg( "value.unset" );
            }
            return new SortGroup( title, hasIcon, key );
        } );
    }

    @Override
    public String getDisplayName()
    {
        // Ticket fields supply a localized name; attributes use the base definition's name.
        if( fieldInstance instanceof TicketField )
        {
            return ((TicketField<Integer>)fieldInstance).getFieldDisplayName( ClientLocale.getThreadLocale() );
        }

        return super.getDisplayName();
    }
}
