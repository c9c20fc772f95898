package com.inet.helpdesk.shared.model.ticket;

/**
 * <b>Name: ReaStepDefinition</b><br> This class holds the data and informations of a workflow step.<br>
 *
 */
public interface ReaStepDefinition
{

    /**
     * @return String
     */
    String getDescription();

    /**
     * @return the action id
     */
    int getActionID();
}
