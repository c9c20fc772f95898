package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;

/**
 * Base field definition for any field which is linked to the {@link TicketField} class
 *
 * @param <VALUE> the value type of the underlying field
 */
public abstract class AbstractTicketFieldDefinitionWithField<VALUE> extends TicketFieldDefinition
{

    private TicketField<VALUE> field;


    /**
     * Creates a field definition for filtering, displaying, sorting and searching for the given <code>field</code>
     *
     * @param fieldGroupingKey the {@link FIELD_GROUPING field grouping}
     * @param field the underlying field
     * @param supportOnOverview first support flag passed to the base definition
     * @param supportSearch second support flag passed to the base definition
     */
    protected AbstractTicketFieldDefinitionWithField( FIELD_GROUPING fieldGroupingKey,
                                                      TicketField<VALUE> field,
                                                      boolean supportOnOverview,
                                                      boolean supportSearch )
    {
        super( fieldGroupingKey, field, supportOnOverview, supportSearch );
        this.field = field;
    }

    /**
     * Creates a field definition for filtering, displaying, sorting and searching for the given <code>field</code>
     *
     * @param field the underlying field
     * @param supportOnOverview first support flag passed to the base definition
     * @param supportSearch second support flag passed to the base definition
     */
    protected AbstractTicketFieldDefinitionWithField( TicketField<VALUE> field,
                                                      boolean supportOnOverview,
                                                      boolean supportSearch )
    {
        super( field, supportOnOverview, supportSearch );
        this.field = field;
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        // The field is passed both to the base definition and kept here so values and names can be
        // read with its typed VALUE without casting.
        VALUE value = ticket.getFieldOrAttributeValue( field );
        // A missing value stays null rather than being formatted, so valueToString never receives
        // null.
        return value == null ? null : field.valueToString( value );
    }

    @Override
    public String getDisplayName()
    {
        // The name is localized per request from the thread's client locale, not fixed at
        // construction.
        return field.getFieldDisplayName( ClientLocale.getThreadLocale() );
    }
}
