package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.net.URL;
import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition of a field, used in the UI. This is also the definition for ticket lists.
 * 
 *
 */
@InternalApi
public abstract class TicketFieldDefinition
{
    /**
     * The grouping of the TicketField in the ticket list table
     */
    public static enum FIELD_GROUPING {
        /**
         * a standard ticket column
         */
        TICKET,

        /**
         * a ticket owner column
         */
        TICKET_OWNER,
        /**
         * The name of each constant forms part of its message key, so renaming a constant breaks
         * its display name.
         */
        ;


        /**
         * the display name
         * 
         * @return the display name
         */
        public String getDisplayName()
        {
            return Tickets.MSG.getMsg( "ticketlist.columns.grouping." + name() );
        }
    }

    private FIELD_GROUPING grouping;
    private String key;
    private boolean supportsText;
    private boolean supportsIcon;

    /**
     * create a field definition
     * 
     * @param field the ticket field
     * @param supportsText true if tick list should display text column
     * @param supportsIcon true if tick list should display icon column
     */
    protected TicketFieldDefinition( TicketField<?> field, boolean supportsText, boolean supportsIcon )
    {
        // Each field or attribute constructor reduces to its key and defaults to the TICKET
        // grouping.
        this( FIELD_GROUPING.TICKET, field.getKey(), supportsText, supportsIcon );
    }

    /**
     * create a field definition
     * 
     * @param attribute the ticket attribute
     * @param supportsText true if tick list should display text column
     * @param supportsIcon true if tick list should display icon column
     */
    protected TicketFieldDefinition( TicketAttribute<?> attribute, boolean supportsText, boolean supportsIcon )
    {
        this( FIELD_GROUPING.TICKET, attribute.getKey(), supportsText, supportsIcon );
    }

    /**
     * create a field definition
     *
     * @param grouping the tables grouping of the field
     * @param field the ticket field
     * @param supportsText true if tick list should display text column
     * @param supportsIcon true if tick list should display icon column
     */
    protected TicketFieldDefinition( FIELD_GROUPING grouping, TicketField<?> field, boolean supportsText,
            boolean supportsIcon )
    {
        this( grouping, field.getKey(), supportsText, supportsIcon );
    }

    /**
     * create a field definition
     *
     * @param grouping the tables grouping of the field
     * @param attribute the ticket attribute
     * @param supportsText true if tick list should display text column
     * @param supportsIcon true if tick list should display icon column
     */
    protected TicketFieldDefinition( FIELD_GROUPING grouping, TicketAttribute<?> attribute, boolean supportsText,
            boolean supportsIcon )
    {
        this( grouping, attribute.getKey(), supportsText, supportsIcon );
    }

    /**
     * create a field definition
     *
     * @param grouping the tables grouping of the field
     * @param key the key name
     * @param supportsText true if tick list should display text column
     * @param supportsIcon true if tick list should display icon column
     */
    protected TicketFieldDefinition( FIELD_GROUPING grouping, String key, boolean supportsText, boolean supportsIcon )
    {
        this.grouping = grouping;
        this.key = key;
        this.supportsText = supportsText;
        this.supportsIcon = supportsIcon;
    }

    /**
     * The grouping of this field
     * 
     * @return the grouping
     */
    public FIELD_GROUPING getGrouping()
    {
        return grouping;
    }

    /**
     * The key of this field definition
     * 
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Does the field support a text?
     * 
     * @return true if tick list should display text column
     */
    public boolean supportsText()
    {
        return supportsText;
    }

    /**
     * Does the field support a icon?
     * 
     * @return true if tick list should display icon column
     */
    public boolean supportsIcon()
    {
        return supportsIcon;
    }

    /**
     * The display name
     * 
     * @return the name
     */
    public String getDisplayName()
    {
        return Tickets.getFieldDisplayName( getKey() );
    }

    /**
     * The icon for the column header
     * 
     * @param iconSize size of the icon
     * @return the icon - or null if the field has no icon
     */
    public URL getColumnIcon( Integer iconSize )
    {
        // The default has no icon. Subclasses that pass supportsIcon must override the icon
        // methods.
        return null;
    }

    /**
     * Get the url for the icon for the value as string
     * 
     * @param valueAsString the current value
     * @param iconSize selected icon size
     * @return the icon - or null if the value has no icon
     */
    public URL getIconForValue( String valueAsString, int iconSize )
    {
        return null;
    }

    /**
     * Get the value for the icon
     * 
     * @param ticket the ticket
     * @return the value name
     */
    public String getValueAsStringForIcon( @Nonnull TicketVO ticket )
    {
        return null;
    }

    /**
     * Get the value for the text column
     * 
     * @param ticket the ticket
     * @return the value name
     */
    public abstract String getDisplayValue( @Nonnull TicketVO ticket );

    /**
     * Get the {@link SortGroupInformation} instance that is responsible for this field definition
     * 
     * @return the {@link SortGroupInformation} instance. Never null.
     */
    public SortGroupInformation getSortGroupInformation() {
        // The default is the shared instance that disables grouping, never null.
        return SortGroupInformation.noSortGroups;
    }

    /**
     * Returns the definition for editing
     *
     * @return the edit definition or null if there is no edit possible
     */
    @Nullable
    public FieldEditDefinition getEditDefinition()
    {
        return null;
    }

    /**
     * Get a {@link Comparator} to compare two rows in the table by this definition.
     * Must not return null!!
     *
     * @return The comparator
     */
    @Nonnull
    public Comparator<TicketVO> getComparator() {
        // This raw comparator assumes the field values are mutually Comparable. Values that are
        // not throw ClassCastException while sorting.
        Comparator comp = Comparator.naturalOrder();
        // Tickets missing the value sort before all others.
        Comparator<Object> nullsFirst = Comparator.nullsFirst( comp );
        return (a,b)-> nullsFirst.compare( a.getForKey( key ), b.getForKey( key ) );
    }

    /**
     * Returns the complex definition to sort the tickets by this field definition.
     *
     * @return the definition or null if the normal sorting should be used.
     */
    @Nullable
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        return null;
    }

}
