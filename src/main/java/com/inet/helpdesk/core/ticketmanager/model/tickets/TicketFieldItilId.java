/*
 * Describes the ticket field that holds an ITIL category id as an Integer, with 0 as its default.
 * The search tag exposes the field as an integer map whose entries come from ItilManager when the
 * map data is requested, and valueToString resolves an id to a display value through the same
 * manager. Validation rejects null and negative ids, and setDefaultValue runs that validation
 * before it stores a new default. End users viewing a slave ticket see the category of its master.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Specifies the ITIL category. The itil ID is linked to an ITIL Category and contains its value
 */
public class TicketFieldItilId extends TicketField<Integer>
{

    /**
     * The key for the item category
     */
    public static final String KEY = "itilid";

    /**
     * Create a new empty Description field for an ticket ITIL category
     */
    public TicketFieldItilId()
    {
        // The default 0 meets the rules in validate, being neither null nor negative.
        super( createSearchTag(), 0 );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, SearchDataType.IntegerMap, false, 100, KEY, true )
        {
            @Override
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField( Tickets.FIELD_ITIL_ID );
            }

            @Override
            public Map<Integer, String> getMapData()
            {
                // The map is fetched on each call, so the id-to-name table follows the categories
                // ItilManager knows at that moment rather than those present at construction.
                return ItilManager.getInstance().getAllAttributeDisplayNames( false );
            }
        };
    }

    @Override
    public void setDefaultValue( @Nonnull Integer value )
    {
        // Validating first means an invalid default such as -1 throws before the stored default is
        // changed.
        validate( value );
        super.setDefaultValue( value );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfNegative( value );
    }

    @Override
    protected int getFieldChangeReaStepActionId()
    {
        return -15;
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // Returning the master means a slave ticket shows the master's ITIL category to end users.
        return master;
    }

    @Override
    public String valueToString( Integer fieldValue )
    {
        ItilManager itilManager = ItilManager.getInstance();
        // An id that ItilManager does not know yields null rather than a display text.
        FieldVO oldCategoryVO = itilManager.get( fieldValue );
        if( oldCategoryVO != null )
        {
            return oldCategoryVO.getDisplayValue();
        }
        return null;
    }
}
