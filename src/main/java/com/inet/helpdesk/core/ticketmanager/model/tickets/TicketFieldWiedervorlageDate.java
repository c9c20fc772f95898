/*
 * Describes the ticket field for a resubmission date, held as a Long with null as its default. The
 * search tag indexes it as a date, and valueToString formats the value through DateTimeUtils.
 * getValidOrDefaultValue turns zero into null so that zero means no resubmission date, validate
 * only rejects negative values, and a change of the date creates no field-change step. End users
 * viewing a slave ticket see the date of its master.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fielddefinitions.DateTimeUtils;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Locale;

/**
 * Description of a Date when an information from a customer is expected / a date when something should be done again.
 * 
 */
public class TicketFieldWiedervorlageDate extends TicketField<Long>
{
    /**
     * The key for the resubmission date
     */
    public static final String KEY = "wiedervorlagedate";

    /**
     * Initialize a description for the resubmission date of a ticket
     */
    public TicketFieldWiedervorlageDate()
    {
        super( createSearchTag(), null );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, SearchDataType.Date, false, 100, KEY, true )
        {
            @Override
            public String getDisplayName()
            {
                return Tickets.getFieldDisplayName( "wiedervorlagedate" );
            }
        };
    }

    @Override
    public Long getValidOrDefaultValue( Long value, GUID userId )
    {
        if( value != null && value.intValue() == 0 )
        {
            // Zero is treated like a missing date and replaced by null before the inherited
            // handling runs.
            value = null;
        }
        return super.getValidOrDefaultValue( value, userId );
    }

    @Override
    public void validate( Long value )
    {
        super.validate( value );
        // Null stands for no resubmission date and passes; 0 also passes, and only a negative
        // value such as -5 throws.
        if( value != null )
        {
            BasicFieldValidation.throwIfNegative( value );
        }
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // A slave ticket shows the master's resubmission date to end users.
        return master;
    }

    @Override
    public String valueToString( Long fieldValue )
    {
        return DateTimeUtils.dateTimeToLongFormat( fieldValue );
    }

    @Override
    public OperationNewReaStep createStringFieldChangeReaStep( Long oldFieldValue,
                                                               Long newFieldValue,
                                                               OperationChangedTicket ticket )
    {
        // Returning null means that changing the resubmission date adds no field-change step to
        // the ticket.
        return null;
    }

    @Override
    public String getFieldDisplayName( Locale locale )
    {
        // The label for the given locale comes from Tickets, using the field key
        // "wiedervorlagedate".
        return Tickets.getFieldDisplayName( getKey(), locale );
    }

}
