package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;

/**
 * One action in the allowed actions field: its ID, name and whether it is selected, inherited from a
 * group or disabled.
 */
@JsonData
public class AllowedActionsItem
{

    private int     id;

    private String  name;

    private boolean selected;

    private boolean inherited;

    /**
     * Not set by the constructor, so it stays false until setDisabled is called.
     */
    private boolean disabled;

    /**
     * empty constructor for deserialization
     */
    private AllowedActionsItem()
    {
        // nothing
    }

    /**
     * @param action the action, null for an action that does not exist: its item has ID 0 and an empty name
     * @param selected true if the action is selected
     * @param inherited true if the action is allowed through a group
     */
    public AllowedActionsItem( ActionVO action, boolean selected, boolean inherited )
    {
        // An action that does not exist gets ID 0.
        this.id = action == null ? 0 : action.getId();
        // A missing action and an action without a display value both get an empty name, so the
        // constructor never leaves the name null.
        String displayValue = action == null ? null : action.getDisplayValue();
        this.name = displayValue == null ? "" : displayValue;
        this.selected = selected;
        this.inherited = inherited;
    }

    /**
     * @return the name to show
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to show
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @param disabled true if the item cannot be changed
     */
    public void setDisabled( boolean disabled )
    {
        this.disabled = disabled;
    }
}
