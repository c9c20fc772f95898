/*
 * Turns ticket change events into event log entries. For each changed ticket it compares the old
 * and new status IDs and picks at most one entry type: created, finished, marked as deleted or
 * reactivated. A ticket created directly in a closed or deleted status gets a second entry. The
 * responsible user is resolved from the event, and each entry is written through
 * `TicketEventLog.log`.
 */
package com.inet.helpdesk.logging;

import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

/**
 * This listener adds entries to the event log.
 */
public class EventLogTicketEventListener implements TicketEventListener {

    @Override
    public void handleEvent( TicketEvent event ) {
        List<ChangedTicketVO> changedTickets = event.getChangedTickets();

        for( ChangedTicketVO t : changedTickets ) {
            TicketEventLog logType = null;
            GUID responsibleUserAccountID = event.getResponsibleUserAccountID();
            UserAccount responsible = null;
            // Both the privileged account and a null ID leave `responsible` null, so the entry is
            // logged without a user. Calling `equals` on the constant keeps the null ID from
            // throwing.
            if( !UserManager.PRIVILEGED_ACCOUNT_ID.equals( responsibleUserAccountID ) && responsibleUserAccountID != null ) {
                responsible = UserManager.getRecoveryEnabledInstance().getUserAccount( responsibleUserAccountID );
            }
            // A change without new ticket state gets no entry here.
            if( t.getNewTicket() != null ) {
                if( t.getOldTicket() == null ) {
                    logType = TicketEventLog.Created;
                } else {
                    int oldStatus = t.getOldTicket().getStatusID();
                    int newStatus = t.getNewTicket().getStatusID();
                    // The checks run in this order and the first match wins. A status change that
                    // fits several types gets only the first one.
                    if( !Status.isClosedStatus( oldStatus ) && Status.isClosedStatus( newStatus ) ) {
                        logType = TicketEventLog.Finished;
                    } else if( !Status.isDeletedStatus( oldStatus ) && Status.isDeletedStatus( newStatus ) ) {
                        logType = TicketEventLog.MarkedAsDeleted;
                    } else if( Status.isClosedOrDeletedStatus( oldStatus ) && !Status.isClosedOrDeletedStatus( newStatus ) ) {
                        logType = TicketEventLog.Reactivated;
                    }
                }
            }
            if( logType != null ) {
                logType.log( responsible, t.getTicketID() );

                //add another log if the new ticket has status finished,deleted,...
                if( logType == TicketEventLog.Created ) {
                    int newStatus = t.getNewTicket().getStatusID();
                    if( Status.isClosedStatus( newStatus ) ) {
                        TicketEventLog.Finished.log( responsible, t.getTicketID() );
                    } else if( Status.isDeletedStatus( newStatus ) ) {
                        TicketEventLog.MarkedAsDeleted.log( responsible, t.getTicketID() );
                    }
                }
            }
        }
    }
}
