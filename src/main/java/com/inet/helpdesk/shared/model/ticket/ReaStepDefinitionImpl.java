package com.inet.helpdesk.shared.model.ticket;

import com.inet.annotations.JsonData;

/**
 * <b>Name: ReaStepDefinitionImpl</b><br> This class holds the data and informations of a workflow step.<br>
 *
 */
@JsonData
public class ReaStepDefinitionImpl implements ReaStepDefinition
{

    private int actionId;

    private String generateChangesString;

    /**
     * constructor for internal use only
     */
    private ReaStepDefinitionImpl()
    {
        actionId = 0;
        generateChangesString = "";
    }

    /**
     * @param actionID int
     * @param generateChangesString String
     */
    public ReaStepDefinitionImpl( int actionID, String generateChangesString )
    {
        super();
        this.actionId = actionID;
        this.generateChangesString = generateChangesString;
    }

    /**
     * @see com.inet.helpdesk.shared.model.ticket.ReaStepDefinition#getDescription()
     */
    @Override
    public String getDescription()
    {
        return generateChangesString;
    }

    /**
     * @see com.inet.helpdesk.shared.model.ticket.ReaStepDefinition#getActionID()
     */
    @Override
    public int getActionID()
    {
        return actionId;
    }

}
