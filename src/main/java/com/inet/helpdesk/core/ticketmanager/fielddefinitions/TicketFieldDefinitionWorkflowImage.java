package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.Comparator;

/**
 * Represents workflow ticket field in ticket list as image without textcolumn.
 *
 */
public class TicketFieldDefinitionWorkflowImage extends TicketFieldDefinition
{

    /**
    * Constructor
    */
    public TicketFieldDefinitionWorkflowImage()
    {
       // The column has its own ".icon" key so it can sit next to the textual workflow column
       // without clashing.
       super( FIELD_GROUPING.TICKET, Tickets.ATTRIBUTE_WORKFLOW_ID+".icon",
              false,
              true );
    }

    /**
     * Returns the url to the image used for the workflow column header.
     *
     * @param size The display size
     * @return The url to the icon
     */
    @Override
    public URL getColumnIcon( Integer size )
    {
        // The size is unboxed, so a null size throws. Sizes up to 16 get the base icon, up to 32
        // the 2x icon, and larger sizes the 3x icon.
        if( size <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_workflow_16.png" );
        }
        else if( size <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_workflow_16@2x.png" );
        }
        else
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_workflow_16@3x.png" );
        }

    }

    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        if( ticket.getWorkflowID() != null )
        {
            if( ticket.isSubTicketInWorkflow() )
            {
                return Tickets.MSG.getMsg( "field.workflowid.sub" );
            }

            return Tickets.MSG.getMsg( "field.workflowid.main" );
        }
        return null;
    }


    /**
     * These keys link the icon lookup, the grouping and the sorting, so getIconForValue and the
     * group resolver must match them exactly.
     */
    private String getWFKey( TicketVO ticket )
    {
        if( ticket.getWorkflowID() != null )
        {
            if( ticket.isSubTicketInWorkflow() )
            {
                return "wfsub";
            }

            return "wfmain";
        }
        return null;
    }


    /**
     * Returns the value used to query icons for this field. The value can be sent to the client as HTML attribute in
     * web client.
     *
     * @param ticket the ticket which should be tested
     * @return the value as string or null
     */
    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        return getWFKey(ticket);
    }

    /**
     * Gets the icon for a field value.
     *
     * @param valueAsString a string version of the value
     * @param size the requested size of the icon
     * @return the URL to the icon
     */
    @Override
    public URL getIconForValue( String valueAsString, int size )
    {
        if( StringFunctions.isEmpty( valueAsString ) )
        {
            return null;
        }

        // Any key other than "wfmain" or "wfsub" has no icon.
        if(  "wfmain".equals( valueAsString ) )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/workflow_main.png" );
        }
        else if( "wfsub".equals( valueAsString ) )
        {
            return  getClass().getResource( "/com/inet/helpdesk/images/workflow_sub.png" );
        }

        return null;
    }



    /**
     * Returns the sort group information.
     *
     * @return the sort group information or null if no sort group is used for this field
     */
    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        return new ByIDSortGroupInformation( Tickets.ATTRIBUTE_WORKFLOW_ID.getKey(), ( sortGroupKey ) -> {
            if( StringFunctions.isEmpty( sortGroupKey ) )
            {
                return new SortGroup( Tickets.MSG.getMsg( "value.unset" ), false, null );
            }
            // An unknown key is shown as its raw text.
            String name = sortGroupKey;
            if(  "wfmain".equals( sortGroupKey ) )
            {
                name = Tickets.MSG.getMsg( "field.workflowid.main" );
            }
            else if( "wfsub".equals( sortGroupKey ) )
            {
                name = Tickets.MSG.getMsg( "field.workflowid.sub" );
            }
            return new SortGroup( name, true, sortGroupKey );
        })
        {
            @Override
            public String getSortGroupKey( TicketVO ticket )
            {
               String key = getWFKey( ticket );
               // Tickets outside a workflow get an empty key instead of null, so the resolver puts
               // them in the "unset" group.
               return key != null ? key : "";
            }
        };
    }

    /**
     * Called to request a comparator to compare values of this field.
     *
     * @return the used comparator
     */
    @Override
    public Comparator<TicketVO> getComparator()
    {
        // Nulls are last in the base order, but the arguments are swapped, which reverses it.
        // Non-workflow tickets sort first, then "wfsub", then "wfmain".
        Comparator<String> stringDisplayValueComparator = Comparator.nullsLast( String.CASE_INSENSITIVE_ORDER );
        return ( t1, t2 ) -> stringDisplayValueComparator.compare( getWFKey( t2 ), getWFKey( t1 ) );
    }

}
