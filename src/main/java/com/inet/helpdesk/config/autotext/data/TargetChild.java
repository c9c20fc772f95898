package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

import java.util.List;

/**
 * Contains targets
 *
 */

@JsonData
public class TargetChild
{
    private GUID guid;

    /**
     * Every child counts as a group unless the JSON layer writes another type.
     */
    private Type entryType = Type.group;

    private String displayName;

    /**
     * The children may nest further TargetChild entries, and the list is kept as given by
     * setChildren.
     */
    private List<TargetChild> children;

    private boolean hasInheritMembers;//currently not in use

    @SuppressWarnings( "unused" )
    private TargetChild( )
    {

    }

    /**
     * New {@link TargetChild}
     *
     * @param guid Nonnull {@link GUID}
     * @param displayName {@link String}
     */
    public TargetChild( GUID guid, String displayName )
    {
        this.guid = guid;
        this.displayName = displayName;
    }

    /**
     * Get the GUID
     *
     * @return {@link GUID}
     */
    public GUID getGUID()
    {
        return guid;
    }

    /**
     * Get the displayName
     *
     * @return {@link String}
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Set the children
     *
     * @param children {@link List}<{@link TargetChild}>
     */
    public void setChildren( List<TargetChild> children )
    {
        this.children = children;
    }
}
