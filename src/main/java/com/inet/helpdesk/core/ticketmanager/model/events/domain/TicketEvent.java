package com.inet.helpdesk.core.ticketmanager.model.events.domain;

import com.inet.helpdesk.core.HDLogger;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Ticket event indicating modifications of one or more tickets at the same time.
 */
public class TicketEvent
{

    private final List<ChangedTicketVO> changedTickets;

    private final GUID responsibleUserAccID;

    /**
     * Creates a new instance which contains the list of changed tickets.
     *
     * @param changedTickets list of modified tickets, never null and must not be empty
     */
    public TicketEvent(List<ChangedTicketVO> changedTickets)
    {
        if (changedTickets == null)
        {
            throw new IllegalArgumentException("List of changed tickets must not be null.");
        }
        else if (changedTickets.isEmpty())
        {
            throw new IllegalArgumentException("List of changed tickets must not be empty.");
        }
        else if (changedTickets.contains(null))
        {
            throw new IllegalArgumentException("List of changed tickets must not contain null element.");
        }
        // The list is copied into an unmodifiable list, so the caller's list can change afterwards
        // without affecting the event, and readers of the event cannot modify it.
        this.changedTickets = Collections.unmodifiableList(new ArrayList<>(changedTickets));

        // Without a logged-in user, the event is attributed to the privileged account, and a stack
        // trace is logged so the caller can be traced.
        if (UserManager.getRecoveryEnabledInstance().getCurrentUserAccountID() == null)
        {
            // no user is logged in
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The Throwable is never thrown; it exists only to record the current call stack for
            // the warning.
            new Throwable().printStackTrace(pw);
            HDLogger.warn(
                          "Current user account is not set. Privileged account will be set as responsible for this ticket event. Stacktrace:");
            HDLogger.warn(sw.toString());
            this.responsibleUserAccID = UserManager.PRIVILEGED_ACCOUNT_ID;
        }
        else
        {
            // The account ID is read a second time; if it has become null since the first check,
            // an exception is thrown so that getResponsibleUserAccountID never returns null.
            this.responsibleUserAccID = UserManager.getRecoveryEnabledInstance().getCurrentUserAccountID();
            if (this.responsibleUserAccID == null)
            {
                throw new IllegalStateException("No user is logged in.");
            }
        }
    }

    /**
     * Returns the GUID of the user account who caused the associated tickets to change, or the GUID of the privileged
     * user account if there is no logged in user.
     *
     * @return user account GUID
     */
    @Nonnull
    public GUID getResponsibleUserAccountID()
    {
        return responsibleUserAccID;
    }

    /**
     * Returns a list with changed tickets.
     *
     * @return list with changed tickets
     */
    public List<ChangedTicketVO> getChangedTickets()
    {
        return changedTickets;
    }

}
