package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.helpdesk.plugin.extensionpoint.abstracts.FieldExtension;

/**
 * Proxy extension to add a field to ticket processing.
 */
public class TicketProcessingFieldExtension extends FieldExtension
{
    /**
     * Default constructor for de-serialization purposes.
     */
    private TicketProcessingFieldExtension()
    {
        // The zero component type and state are placeholders, not valid settings; they are meant
        // only for deserialization.
        super( null, null, null, 0, 0 );
    }

    /**
     * Provides all possibilities to handle a template field.
     *
     * @param extensionID has to be unique per plugin
     * @param labelText value that appears as headline in a text field
     * @param dbColumnName the expression that is used as column header in the list and as MATCHER in EMail fields
     * @param componentType SINGLE_LINE_TEXT, MULTI_LINE_TEXT or COMBO_BOX
     * @param defaultComponentState HIDDEN, VISIBLE or VISIBLE_AND_DISABLED
     */
    public TicketProcessingFieldExtension( String extensionID,
                                      String labelText,
                                      String dbColumnName,
                                      int componentType,
                                      int defaultComponentState )
    {
        // Same arguments as the dispatching field, but registered for ticket processing; the
        // values are not range-checked.
        super( extensionID, labelText, dbColumnName, componentType, defaultComponentState );
    }

}
