/*
 * Groups tickets by ITIL value. getSubViews returns one flat subview per ITIL entry that
 * ItilManager reports, with the ITIL ID as child ID and its decimal text as icon key. getIconURL
 * parses that key back to load the ITIL icon. The grouping is keyed by itilid and named after the
 * ITIL field's display name.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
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
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Grouping to group the tickets according to a ITIL field.
 */
public class ItilSubViewGrouping extends SimpleSubViewGrouping
{

    public static final ItilSubViewGrouping INSTANCE = new ItilSubViewGrouping();

    private ItilSubViewGrouping()
    {
        super( "itilid" );
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( Tickets.FIELD_ITIL_ID );
    }

    @Override
    public List<TicketViewFactory> getSubViews( @Nonnull TicketViewFactory parent, GUID accountID, Locale locale )
    {
        ArrayList<TicketViewFactory> result = new ArrayList<>();
        ItilManager manager = ItilManager.getInstance();
        List<ItilVO> allItilVOs = manager.getAll( false );
        // The subviews are built in the context of the requesting account.
        try( UserAccountScope scope = UserAccountScope.create( accountID ) )
        {
            for( ItilVO itilVO : allItilVOs )
            {
                Integer id = itilVO.getId();
                // For example, ITIL ID 4 gives child ID 4 and icon key "4".
                result.add( new SubView<>( parent, this, id, itilVO.getDisplayValue(), itilVO.getInfo(), id.toString() ) );
            }
        }
        return result;
    }

    @Override
    public URL getIconURL( String iconKey, int size )
    {
        if( StringFunctions.isEmpty( iconKey ) )
            return HelpDeskServer.class.getResource( "images/itil_16.png" );

        try
        {
            // A key that is not numeric gives null.
            int itilID = Integer.parseInt( iconKey );
            return ItilManager.getInstance().getIcon( itilID, size );
        }
        catch( NumberFormatException e )
        {
            // not a numeric ITIL ID, no icon
        }
        return null;
    }
}
