package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.JsonData;

/**
 * Represents a single group within the sorting display within the ticket list.
 *
 */
@JsonData
public class SortGroup {

    private String displayName;
    /**
     * This flag is stored separately from iconKey. The one-argument constructor sets false and
     * null.
     */
    private boolean hasIcon;
    private String iconKey;

    /**
     * Default public constructor
     * @param displayName the display name
     */
    public SortGroup(String displayName) {
        this( displayName, false, null );
    }

    /**
     * Default public constructor
     * @param displayName the display name
     * @param hasIcon true to show an icon false otherwise
     * @param iconKey the key of the icon
     */
    public SortGroup(String displayName, boolean hasIcon, String iconKey) {
        this.displayName = displayName;
        this.hasIcon = hasIcon;
        this.iconKey = iconKey;
    }
}
