package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Container of effective allowed actions
 */
@JsonData
public class EffectiveActionsResponseData
{
    private List<AllowedActionsItemGroup> actionGroups;

    /**
     * This initial map is replaced by the constructor argument, so a null argument leaves the
     * field null.
     */
    private HashMap<Integer, ArrayList<EffectiveActionSource>> effectiveActions = new HashMap<>();

    /**
     * @param actionGroups
     * @param effectivePermissions
     */
    public EffectiveActionsResponseData( List<AllowedActionsItemGroup> actionGroups, HashMap<Integer, ArrayList<EffectiveActionSource>> effectivePermissions )
    {
        super();
        this.actionGroups = actionGroups;
        this.effectiveActions = effectivePermissions;
    }

    /**
     * @return the actionGroups
     */
    public List<AllowedActionsItemGroup> getActionGroups()
    {
        return actionGroups;
    }

    /**
     * get model of all effectively allowed actions
     *
     * @return map with action id as key and all entities that allow that action as values
     */
    public HashMap<Integer, ArrayList<EffectiveActionSource>> getEffectiveActions()
    {
        return effectiveActions;
    }
}
