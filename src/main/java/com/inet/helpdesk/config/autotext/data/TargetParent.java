package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

/**
 * Parent of the target
 *
 */
@JsonData
public class TargetParent
{
    private GUID guid;

    /**
     * Every parent counts as a group, since no constructor or setter changes entryType.
     */
    private Type entryType = Type.group;

    private String displayName;


    @SuppressWarnings( "unused" )
    private TargetParent( )
    {

    }

    /**
     * New {@link TargetParent}
     *
     * @param guid Nonnull {@link GUID}
     * @param displayName {@link String}
     */
    public TargetParent( GUID guid, String displayName )
    {
        this.guid = guid;
        this.displayName = displayName;
    }


    /**
     * Get the GUId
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
}
