package com.inet.helpdesk.data.userfilter;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Filter for the receivers of a Ticket.
 */
public class TicketRecipientFilter implements UserFilter
{

    private Set<Integer> receivers;

    /**
     * Create the match filter with the ticket-id definition..
     *
     * @param ticketIDString the ID of the ticket whose receivers should match
     * @throws ServerDataException a potential DataConnector problem
     */
    public TicketRecipientFilter( String ticketIDString ) throws ServerDataException
    {
        // Initialized first, so every early exit leaves an empty set that matches no user.
        receivers = new HashSet<>();
        try
        {
            TicketDataConnector connector = (TicketDataConnector)ServerPluginManager.getInstance()
                                                                                    .getSingleInstance( TicketDataConnector.class );
            // A non-numeric id is caught below and leaves the filter matching nobody; exceptions
            // from the connector itself are not caught.
            int ticketID = Integer.parseInt( ticketIDString );
            Ticket ticket =
                connector.getTicket( ContextType.supporter, ticketID, TicketDataConnector.TicketText.NONE );
            if( ticket == null )
            {
                return; // we just match no user so no exception here
            }
            // Receivers are resolved once at construction, so later changes to the ticket are not
            // reflected in this filter.
            ArrayList<User> users = connector.getReceivers( ticket, TicketDataConnector.RECEIVERTYP.ALL, true );
            for( User user : users )
            {
                Integer userID = user.getValue( Field.USERDATA_USERID, Integer.class );
                if( userID != null )
                {
                    receivers.add( userID );
                }
            }
        }
        catch( NumberFormatException e )
        {
            // do nothing since we match nobody then which is correct
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int score( UserAccount userAccount )
    {
        int userID = HDUsersAndGroups.getUserID( userAccount );
        return this.receivers.contains( userID ) ? 1 : 0;
    }

}
