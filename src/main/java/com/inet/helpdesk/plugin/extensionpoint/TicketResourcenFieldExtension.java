package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.helpdesk.plugin.extensionpoint.abstracts.FieldExtension;

/**
 * Extension point to get the ticket fields for the resources in the workflow.
 *
 */
public class TicketResourcenFieldExtension extends FieldExtension
{

    /**
     * Prevent default constructor.
     */
    private TicketResourcenFieldExtension()
    {
        //Dummy to prevent constructor
        super( null, null, null, 0, 0 );
    }

    /**
     * 
     * @param extensionID {@inheritDoc}
     * @param labelText {@inheritDoc}
     * @param dbColumnName {@inheritDoc}
     * @param componentType {@inheritDoc}
     * @param defaultComponentState {@inheritDoc}
     */
    public TicketResourcenFieldExtension( String extensionID, String labelText, String dbColumnName, int componentType,
                                          int defaultComponentState )
    {
        // All values are stored by FieldExtension. The optional properties stay null or false
        // until their setters are called.
        super( extensionID, labelText, dbColumnName, componentType, defaultComponentState );
    }

}
