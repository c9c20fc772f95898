package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventListener;

import java.util.concurrent.ForkJoinPool;

/**
 * Updates the ticket view tree of a user account that is deleted.
 */
public class TicketViewUserEventListener implements UserEventListener
{

    /**
     * The tree is updated on the common pool, so the deletion does not wait for it; if the account no
     * longer exists by then, {@link TicketViewManagerImpl} removes its tree.
     */
    @Override
    public void userAccountBeforeDeleted( UserAccount userAccount )
    {
        // The ID is read here, while the account still exists; the task runs later on another
        // thread and needs nothing but this ID.
        GUID accountID = userAccount.getID();
        ForkJoinPool.commonPool().execute( () -> {
            ( (TicketViewManagerImpl)TicketViewManager.getInstance() ).notifyTreeChanges( accountID );
        } );
    }
}
