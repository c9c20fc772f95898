package com.inet.helpdesk.core.ticketview;

import com.inet.annotations.JsonData;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Store the visibility and id of a ticket view.
 */
@JsonData
public class TicketViewVisibility
{

    /**
     * Not final, so the JSON deserializer can fill the fields through the private no-arg
     * constructor.
     */
    private String id;

    private boolean visible;

    @SuppressWarnings( "unused" )
    private TicketViewVisibility()
    {
        // used for deserialization
    }

    /**
     * Create a new entry with the defined visibility and id.
     * @param id of the ticket view.
     * @param visible is true if the ticket view should be visible.
     */
    public TicketViewVisibility( @Nonnull String id, boolean visible )
    {
        // Rejects a null id at once, so getId keeps its @Nonnull contract for instances built this
        // way.
        this.id = Objects.requireNonNull( id );
        this.visible = visible;
    }

    /**
     * @return id of the ticket view.
     */
    @Nonnull
    public String getId()
    {
        return id;
    }

    /**
     * @return true if the ticket view should be visible.
     */
    public boolean isVisible()
    {
        return visible;
    }

}
