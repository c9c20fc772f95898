package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Map;

/**
 * ID of the priority of a ticket. The Priority defines how import a ticket is. A higher priority often causes the
 * support team to work on that ticket first, when dealing with tickets.<br>
 * It does not have to have any default value but can be null.
 */
public class TicketFieldPriorityId extends TicketField<Integer>
{

    /**
     * The key for retrieving the {@link TicketFieldPriorityId}
     */
    public static final String KEY = "priorityid";

    /**
     * Create a new empty priority field
     */
    public TicketFieldPriorityId()
    {
        // Created without a default value, so the priority may stay null until set.
        super( createSearchTag() );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, SearchDataType.IntegerMap, false, 100, KEY, true )
        {
            @Override
            public String getDisplayName()
            {
                return HDFieldDisplayNameProvider.getDisplayNameForCustomField( Tickets.FIELD_PRIORITY_ID );
            }

            @Override
            public Map<Integer, String> getMapData()
            {
                return PriorityManager.getInstance().getAllAttributeDisplayNames( false );
            }
        };
    }

    @Override
    protected int getFieldChangeReaStepActionId()
    {
        // Positive action id, unlike the negative ids of most other fields; the history step for a
        // priority change uses this id.
        return 3;
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        // Although the field may be unset, an explicitly validated value must be non-null and
        // non-negative.
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfNegative( value );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // End users see the master's priority on slave tickets.
        return master;
    }

    @Override
    public String valueToString( Integer fieldValue )
    {
        PriorityManager priorityManager = PriorityManager.getInstance();
        // Unknown ids give null instead of a display name.
        FieldVO oldCategoryVO = priorityManager.get( fieldValue );
        if( oldCategoryVO != null )
        {
            return oldCategoryVO.getDisplayValue();
        }
        return null;
    }
}
