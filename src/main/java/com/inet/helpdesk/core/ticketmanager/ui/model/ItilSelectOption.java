package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.JsonData;

/**
 * Special {@link SelectOption} which takes info from ITIL
 *
 */
@JsonData
public class ItilSelectOption extends SelectOption
{

    private String info;

    private String parent;

    /**
     * serialization, no argument construction
     */
    private ItilSelectOption()
    { // only for serialization
    }

    /**
     * Default public constructor
     * 
     * @param value
     * @param displayName
     * @param iconKey
     * @param info the info
     * @param parent the parent display name
     */
    public ItilSelectOption( String value, String displayName, String iconKey, String info, String parent )
    {
        // This uses the three-argument parent constructor, so the level stays 0.
        super( value, displayName, iconKey );
        this.info = info;
        this.parent = parent;
    }
}
