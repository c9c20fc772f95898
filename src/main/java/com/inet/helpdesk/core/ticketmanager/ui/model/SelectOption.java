package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.JsonData;

/**
 * One option for a Select.
 *
 */
@JsonData
public class SelectOption
{

    private String value;

    private String label;

    private String iconKey;

    /**
     * This defaults to 0 for every constructor except the four-argument one.
     */
    private int level;

    /**
     * serialization, no argument construction
     */
    protected SelectOption()
    { // only for serialization
    }

    /**
     * Default public constructor
     *
     * @param value
     * @param displayName
     * @param iconKey
     * @param lvl for hierarchical sortin
     */
    public SelectOption( String value, String displayName, String iconKey, int lvl )
    {
        this.value = value;
        this.label = displayName;
        this.iconKey = iconKey;
        this.level = lvl;
    }

    /**
     * Default public constructor
     * 
     * @param value
     * @param displayName
     * @param iconKey
     */
    public SelectOption( String value, String displayName, String iconKey )
    {
        this.value = value;
        this.label = displayName;
        this.iconKey = iconKey;
    }

    /**
     * Default public constructor
     * @param value
     * @param displayName
     */
    public SelectOption( String value, String displayName ) {
        this.value = value;
        // The icon key stays null with this constructor.
        this.label = displayName;
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @return the iconKey
     */
    public String getIcon()
    {
        return iconKey;
    }

    /**
     * Set's the select options icon for special use cases.
     * 
     * @param iconKey the icon key, e.g. "#color-..."
     */
    public void setIconKey( String iconKey )
    {
        this.iconKey = iconKey;
    }

    /**
     * @return the level/depth for hierarchical tickettype sorting
     */
    public int getLevel()
    {
        return level;
    }
}
