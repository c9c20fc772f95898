/*
 * Groups tickets by priority. getSubViews builds one subview per entry in PriorityManager's
 * display-name map, sorted by priority ID from highest to lowest. The icon keys are the numeric
 * IDs, which getIconURL resolves to priority icons; an empty key gives the generic priority column
 * image.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Grouping to group the tickets according to their priority
 */
public class PrioritySubViewGrouping extends SimpleSubViewGrouping
{

    public static final PrioritySubViewGrouping INSTANCE = new PrioritySubViewGrouping();

    private PrioritySubViewGrouping()
    {
        super( "priorityid" );
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( Tickets.FIELD_PRIORITY_ID );
    }

    @Override
    public List<TicketViewFactory> getSubViews( TicketViewFactory parent, GUID accountID, Locale locale )
    {
        ArrayList<SubView<Integer>> result = new ArrayList<>();
        Map<Integer, String> names = PriorityManager.getInstance().getAllAttributeDisplayNames( false );
        // The subviews are built in the context of the requesting account.
        try( UserAccountScope scope = UserAccountScope.create( accountID ) )
        {
            for( Map.Entry<Integer, String> entry : names.entrySet() )
            {
                // The priority ID is both the child ID and, as text, the icon key; for example, ID
                // 3 gives the key "3". There is no description.
                result.add( new SubView<>( parent, this, entry.getKey(), entry.getValue(), null, entry.getKey().toString() ) );
            }
        }
        // Negating the comparison gives descending order: IDs 1, 2, 3 come out as 3, 2, 1.
        Comparator<SubView<Integer>> comp = ( a, b ) -> -a.getChildID().compareTo( b.getChildID() );
        result.sort( comp );
        // The double cast through a raw List is needed because a List of SubView<Integer> is not a
        // List of TicketViewFactory, even though each element is a TicketViewFactory.
        return (List<TicketViewFactory>)(List)result;
    }

    @Override
    public URL getIconURL( String iconKey, int size )
    {
        if( StringFunctions.isEmpty( iconKey ) )
            return HelpDeskServer.class.getResource( "images/column_prio_16.gif" );

        try
        {
            // A key that is not numeric gives null.
            int prioID = Integer.parseInt( iconKey );
            return PriorityManager.getInstance().getIcon( prioID, size );
        }
        catch( NumberFormatException e )
        {
            // not a numeric priority ID, no icon
        }
        return null;
    }
}
