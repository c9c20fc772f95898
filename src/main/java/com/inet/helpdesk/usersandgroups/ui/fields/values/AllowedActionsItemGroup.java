package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * A named group of allowed action items.
 */
@JsonData
public class AllowedActionsItemGroup
{

    private List<AllowedActionsItem> actions;

    private String groupName;

    /**
     * Creates a new instance.
     * 
     * @param actions
     * @param groupName
     */
    public AllowedActionsItemGroup( List<AllowedActionsItem> actions, String groupName )
    {
        // The list is stored as given, so later changes by the caller show up in this group.
        super();
        this.actions = actions;
        this.groupName = groupName;
    }

    /**
     * empty constructor for deserialization
     */
    private AllowedActionsItemGroup()
    {
        // nothing
    }

    /**
     * @return the actions
     */
    public List<AllowedActionsItem> getActions()
    {
        return actions;
    }

    /**
     * @return the groupName
     */
    public String getGroupName()
    {
        return groupName;
    }

}
