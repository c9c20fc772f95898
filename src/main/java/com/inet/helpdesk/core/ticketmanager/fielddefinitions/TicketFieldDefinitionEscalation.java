/*
 * Presents a ticket's escalation as a ticket-list column. The display text is the stored
 * escalation time formatted as a long date-time, and the cell icon comes from the escalation light
 * attribute. Sorting and date-range grouping use the escalation target time read from the timeline
 * data handler. That handler is looked up from the plugin manager on first use and cached in a
 * field for later lookups. Tickets with no escalation data get Long.MAX_VALUE as their target
 * time, which places them after every ticket that has one.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEscalationLight;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByDateRangeSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.Comparator;

/**
 * TicketFieldDefinition for Escalation
 */
public class TicketFieldDefinitionEscalation extends TicketFieldDefinition
{

    /**
     * Cached timeline handler; stays null until getHandler first runs, then holds the plugin
     * manager's single instance.
     */
    private TimelineDataHandler dataHandler = null;

    /**
     * Default Constructor
     */
    public TicketFieldDefinitionEscalation()
    {
        super( TicketFieldDefinition.FIELD_GROUPING.TICKET, "escalation", true, true );
    }

    /**
     * Fetches the handler lazily on first call, so construction does not depend on the plugin
     * manager; later calls return the cached reference.
     */
    private TimelineDataHandler getHandler()
    {
        if( dataHandler == null )
        {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            dataHandler = spm.getSingleInstance( TimelineDataHandler.class );
        }
        return dataHandler;
    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        Long value = ticket.getAttribute( Tickets.ATTRIBUTE_ESCALATION_TIME );
        // A ticket without an escalation time shows no text rather than a formatted date.
        if( value == null )
        {
            return null;
        }
        return DateTimeUtils.dateTimeToLongFormat( value );
    }

    private TicketTimelineInformations getEscalationData( TicketVO ticket )
    {
        return getHandler().getEscalationData( ticket.getID() );
    }

    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        // Picks the resolution variant by requested size: for example 16 gives the base image, 24
        // gives the @2x image and 48 gives the @3x image.
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/escalation_blue_16.png" );
        }
        else if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/escalation_blue_16@2x.png" );
        }
        else
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/escalation_blue_16@3x.png" );
        }
    }

    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        TicketAttributeEscalationLight.Value attribute = ticket.getAttribute( Tickets.ATTRIBUTE_ESCALATION_LIGHT );
        // Yields the enum constant's name, or null when the ticket has no escalation light;
        // getIconForValue maps null to no icon.
        return attribute == null ? null : attribute.name();
    }

    @Override
    public URL getIconForValue( String valueAsString, int size )
    {
        // The size argument is not used; each recognised value maps to one fixed image, and empty
        // or unrecognised values get no icon.
        if( StringFunctions.isEmpty( valueAsString ) )
        {
            return null;
        }
        else if( "green".equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/escalation_green_16.gif" );
        }
        else if( "yellow".equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/escalation_yellow_16.gif" );
        }
        else if( "red".equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/escalation_red_16.gif" );
        }
        else if( "attention".equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/escalation_attention.gif" );
        }

        return null;
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        return new ByDateRangeSortGroupInformation( null )
        {
            @Override
            protected Long getTimeStamp( TicketVO ticket )
            {
                // Tickets without escalation data get Long.MAX_VALUE, so they land in the latest
                // date range instead of needing a target time.
                return getEscalationData( ticket ) == null ? Long.MAX_VALUE : getEscalationData( ticket ).getTargetTime();
            }
        };
    }

    /**
     * Returns the target time used for ordering, substituting Long.MAX_VALUE when the handler has
     * no escalation data for the ticket.
     */
    private long getComparableEscalationTargetTime(TicketVO ticket) {
        TicketTimelineInformations escalationData = getEscalationData(ticket);
        if (escalationData == null) {
            return Long.MAX_VALUE;
        }
        return escalationData.getTargetTime();
    }

    @Override
    public Comparator<TicketVO> getComparator() {
        // Orders ascending by target time: for example, times 100 and 200 sort in that order, a
        // ticket without data sorts after both, and two tickets without data compare as equal.
        return (t1, t2) -> Long.compare(getComparableEscalationTargetTime(t1), getComparableEscalationTargetTime(t2));
    }
}
