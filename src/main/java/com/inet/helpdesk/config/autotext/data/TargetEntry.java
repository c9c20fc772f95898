package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents target entries for autotext
 *
 */

@JsonData
public class TargetEntry
{
    /**
     * The parents and children start as null, not as empty lists, and the getters hand back copies
     * of them.
     */
    private GUID guid;

    private String membershipType = "";

    private String membershipGroupKey;

    private Type entryType;

    private String entryTypeKey;

    private String displayName;

    private ArrayList<TargetParent> parents = null;

    private ArrayList<TargetChild> children = null;

    private boolean dummy = false;

    private boolean preventEditing = false;

    private int level = 0;

    private String sortPath;

    @SuppressWarnings( "unused" )
    private TargetEntry()
    {

    }

    /**
     * Create new {@link TargetEntry}
     *
     * @param guid {@link GUID}
     * @param entryType {@link Type}
     * @param entryTypeKey {@link String}
     * @param displayName {@link String}
     */
    public TargetEntry( GUID guid, Type entryType, String entryTypeKey, String displayName )
    {
        this.guid = guid;
        this.entryType = entryType;
        this.entryTypeKey = entryTypeKey;
        this.displayName = displayName;
        // Without parents the sort path is the display name alone and the level stays 0.
        this.sortPath = displayName; //move name to first level
    }


    /**
     * Set the dummy
     *
     * @param dummy {@link boolean}
     */
    public void setDummy( boolean dummy )
    {
        this.dummy = dummy;
    }

    /**
     * Get the dummy
     *
     * @return dummy {@link boolean}
     */
    public boolean isDummy()
    {
        return dummy;
    }

    /**
     * The name to display
     *
     * @return {@link String}
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @return the entryTypeKey
     */
    public String getEntryTypeKey()
    {
        return entryTypeKey;
    }

    /**
     * @param preventEditing
     */
    public void setPreventEditing( boolean preventEditing )
    {
        this.preventEditing = preventEditing;
    }

    /**
     * @return Return the preventEditing
     */
    public boolean isPreventEditing()
    {
        return preventEditing;
    }

    /**
     * @return the membershipType
     */
    public String getMembershipType()
    {
        return membershipType;
    }

    /**
     * @return the membershipGroupKey
     */
    public String getMembershipGroupKey()
    {
        return membershipGroupKey;
    }

    /**
     * Get the Id
     *
     * @return the guid
     */
    public GUID getGuid()
    {
        return guid;
    }

    /**
     * Get the entryType
     *
     * @return the entryType
     */
    public Type getEntryType()
    {
        return entryType;
    }


    /**
     * Set the parents; an empty list is stored as null
     *
     * @param parents {@link List}<{@link TargetParent}> represents the parents of the current Target
     */
    public void setParents( ArrayList<TargetParent> parents )
    {
        // An empty list becomes null, so "no parents" is always null and the getters never return
        // an empty list.
        if(parents != null && parents.isEmpty())
        {
            parents = null;
        }

        this.parents = parents;
        // Passing null or an empty list leaves level and sortPath as they were, so they are not
        // reset to the top-level values.
        if(parents != null)
        {
            this.level = parents.size();
            // For parents "A" and "B" with display name "C", level becomes 2 and sortPath becomes
            // "A/B/C".
            String collect = parents.stream().map( TargetParent::getDisplayName ).collect( Collectors.joining( "/" ) );
            this.sortPath = collect + "/" + this.displayName;
        }
    }

    /**
     * Get the parents
     *
     * @return {@link List}<{@link TargetParent}>
     */
    public List<TargetParent> getParents()
    {
        if (parents == null)
        {
            return null;
        }

        // A copy is returned, so callers cannot change the stored parents or bypass the level and
        // sortPath update.
        return new ArrayList<>( parents );
    }

    /**
     * Set the children
     *
     * @param children {@link ArrayList}<{@link TargetChild}>
     */
    public void setChildren( ArrayList<TargetChild> children )
    {
        // The list is stored as given, with no copy made, while getChildren returns a copy.
        this.children = children;
    }

    /**
     * Get the children
     *
     * @return {@link List}<{@link TargetChild}>
     */
    public List<TargetChild> getChildren()
    {

        if(children == null)
        {
            return null;
        }
        else
        {
            return new ArrayList<>( children );
        }
    }
}
