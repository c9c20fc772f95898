package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;

/**
 * List of Status-VO's used for the configuration dialog.
 *
 */
public class StatusList extends ConfigList<StatusVO>
{
    /**
     * Transform a string into a new object
     *
     * @param str the string
     * @return StatusList
     */
    public static StatusList valueOf( String str )
    {
        // Parses the string into a StatusList via the shared ConfigList parser.
        return valueOf( str, StatusList.class );
    }


}
