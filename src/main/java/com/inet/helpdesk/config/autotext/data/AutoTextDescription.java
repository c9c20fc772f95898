package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * Contains the autotext data
 *
 */
@JsonData
public class AutoTextDescription
{

    private String label;

    /**
     * A group that was never set reads as the empty string, but setGroup accepts null and stores
     * it as given.
     */
    private String group = "";//empty String instead of null by default

    private String shortcut;

    private String htmlContent;

    /**
     * All three low bits are set by default, so the value is 7 until setFlags replaces it.
     */
    private int flags = 0b111;

    /**
     * The id is set only through the constructor and has no setter, so a description keeps the id
     * it was created with.
     */
    private Integer id;

    private Integer ownerId;

    /**
     * Contains targets
     */
    private AutoTextGroupsDescription autoTextGroups;


    /**
     * The no-argument constructor leaves id null and is reachable only through reflection, as when
     * the JSON layer builds the object.
     */
    @SuppressWarnings("unused")
    private AutoTextDescription()
    {
    }

    /**
     * Create a description for the given autotext id
     *
     * @param id
     *            {@link Integer}
     */
    public AutoTextDescription( Integer id )
    {
        this.id = id;
    }

    /**
     * Get the group of the autotext
     *
     * @return String
     */
    public String getGroup()
    {
        return group;
    }

    /**
     * Get the label of the autotext
     *
     * @return String
     */
    public String getLabel()
    {
        return label;
    }

    public String getShortcut()
    {
        return shortcut;
    }

    /**
     * Get the content of the autotext
     *
     * @return String
     */
    public String getHtmlContent()
    {
        return htmlContent;
    }

    public int getFlags()
    {
        return flags;
    }

    /**
     * Set the group of the autotext
     *
     * @param group
     *            {@link String}
     */
    public void setGroup( String group )
    {
        this.group = group;
    }

    /**
     * Set the label of the autotext
     *
     * @param label
     *            {@link String}
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    public void setShortcut( String shortcut )
    {
        this.shortcut = shortcut;
    }

    /**
     * Set the content of the autoText
     *
     * @param htmlContent
     *            {@link String}
     */
    public void setHtmlContent( String htmlContent )
    {
        this.htmlContent = htmlContent;
    }

    public void setFlags( int flags )
    {
        this.flags = flags;
    }


    /**
     * @return the id
     */
    public Integer getId()
    {
        return id;
    }

    /**
     * @return the autoTextGroups
     */
    public AutoTextGroupsDescription getAutoTextGroups()
    {
        return autoTextGroups;
    }

    /**
     * @param autoTextGroups
     *            the autoTextGroups to set
     */
    public void setAutoTextGroups( AutoTextGroupsDescription autoTextGroups )
    {
        this.autoTextGroups = autoTextGroups;
    }

    /**
     * Get the Id from the creator
     *
     * @return {@link Integer}
     */
    public Integer getOwnerId()
    {
        return ownerId;
    }

    /**
     *
     * @param ownerId {@link Integer} the id of the owner
     */
    public void setOwnerId( Integer ownerId )
    {
        this.ownerId = ownerId;
    }
}
