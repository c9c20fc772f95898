package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * This is the concrete field value for a special field, which is defined by a HourRange.
 *
 */
@JsonData
public class TimeRangeFieldValue extends FieldValue
{
    /**
     * @param value the hour range to store
     */
    public TimeRangeFieldValue( ResourceFieldWorkingHours.HourRange value )
    {
        // The hour range is stored only in its JSON form.
        super( new Json().toJson( value ) );
    }

    /**
     * Only for serializing
     */
    public TimeRangeFieldValue()
    {
        // A null value leaves the field value empty until it is set by deserialization.
        super( null );
    }
}
