package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.helpdesk.plugin.extensionpoint.abstracts.FieldExtension;

/**
 * Extension Point to get the fields for the Quick Ticket.
 *
 */
public class TicketQuickticketFieldExtension extends FieldExtension
{

    /**
     * Prevent default constructor use.
     */
    private TicketQuickticketFieldExtension()
    {
        // Never called. The zeros for component type and default state are placeholders required
        // by FieldExtension's only constructor.
        super( null, null, null, 0, 0 );
    }

    /**
     * 
     * @param extensionID extension id
     * @param labelText label text
     * @param dbColumnName DB column name
     * @param componentType component type
     * @param defaultComponentState default component state
     */
    public TicketQuickticketFieldExtension( String extensionID, String labelText, String dbColumnName,
                                            int componentType, int defaultComponentState )
    {
        // The optional settings, such as the rpc command, custom id and data builder, are set
        // afterwards through the FieldExtension setters.
        super( extensionID, labelText, dbColumnName, componentType, defaultComponentState );
    }

}
