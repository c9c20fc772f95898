package com.inet.helpdesk.server.tickets;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.List;

/**
 * Utility class to set a ticket to read, if the support accessed the ticket the first time
 */
public class SetTicketReadAfterAccess
{

    /**
     * Set the ticket to read, if there is a user with write permissions in the session and the ticket status is
     * 100 or 101
     * @param ticketID the ticket id
     * @param usersWithReadAccess a list of users who can read the ticket
     */
    public static void setTicketReadIfReadAccessedBySupporter( int ticketID, List<GUID> usersWithReadAccess )
    {
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketID);
        int statusID = ticket.getStatusID();
        // Only tickets in status 100 or 101 are changed; all other statuses are left untouched.
        if( statusID == 100 || statusID == 101 )
        {
            // find a user with write access
            GUID accessor = anySessionReaderHasWritePermissions( ticket, usersWithReadAccess );
            if( accessor != null)
            {
                // The status change runs under the scope of the first user found with write
                // access, so it is attributed to that user.
                try( UserAccountScope scope = UserAccountScope.create( accessor ); )
                {
                    TicketManager.getManipulator().changeTicketStatusToRead( ticket.getID() );
                }
            }
        }
    }

    /**
     * Returns the first user in list order whose supporter permission on the ticket is READWRITE,
     * or null if none has it, including for an empty list.
     */
    private static GUID anySessionReaderHasWritePermissions( TicketVO ticket, List<GUID> usersWithReadAccess)
    {
        for (GUID user : usersWithReadAccess)
        {
            // Each check runs inside that user's account scope, so the permission info reflects
            // that user; the scope is closed before the next user is checked.
            try( UserAccountScope scope = UserAccountScope.create( user ); )
            {
                TicketPermissionContext ticketPermissionInfo =
                    TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket.getID() );
                if( ticketPermissionInfo != null
                    && ticketPermissionInfo.getSupporterPermissions() == TicketPermissionContext.SupporterPermission.READWRITE )
                {
                    return user;
                }
            }
        }
        return null;
    }
}
