package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Field for the target time of a ticket. The targettime is given in minutes.
 */
public class TicketFieldTargetTime extends TicketField<Integer>
{
    /**
     * The key for the target time
     */
    public static final String KEY = "targettime";

    /**
     * Initialize a description for the targetTime of a ticket
     */
    public TicketFieldTargetTime()
    {
        // Uses the key-only constructor, so no custom search tag is built here; the default is
        // null.
        super( KEY, null );
    }

    @Override
    protected int getFieldChangeReaStepActionId()
    {
        return -30;
    }

    @Override
    public Integer getValidOrDefaultValue( Integer value, GUID userId )
    {
        // Zero is treated as "no target time" and stored as null, since validate rejects 0.
        if( value != null && value.intValue() == 0 )
        {
            value = null;
        }
        return super.getValidOrDefaultValue( value, userId );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        // Null is allowed; any set value must be a positive number of minutes.
        if( value != null )
        {
            BasicFieldValidation.throwIfZero( value );
            BasicFieldValidation.throwIfNegative( value );
        }
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // End users see the master's target time on slave tickets.
        return master;
    }

    @Override
    public String valueToString( Integer fieldValue )
    {
        return targetTimeStringFrom( fieldValue );
    }

    /**
     * The String for a number of minutes (treated as targetTime)
     * 
     * @param aktTargetTime the number of minutes
     * @return the String representation in hours and minutes with at least 2 digits for the hours
     */
    public static String targetTimeStringFrom( Number aktTargetTime )
    {
        if( aktTargetTime == null )
        {
            return "";
        }
        // Hours are not capped at 24, e.g. 1505 minutes gives "25:05" and 5 gives "00:05".
        return String.format( "%02d:%02d", aktTargetTime.intValue() / 60, aktTargetTime.intValue() % 60 );
    }
}
