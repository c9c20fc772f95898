/*
 * Records one user's access to one ticket as an owner flag, a supporter level, an inquiry flag and
 * a dispatcher flag. The access checks are derived from these values. The two-argument and
 * three-argument constructors chain down to the four-argument one and read the dispatcher flag
 * from UserManager's current user account at construction time. The four-argument constructor
 * rejects any inquiry context that carries a supporter level other than NONE. Shared static
 * instances cover the artificial supporter, dispatcher and owner cases. equals and hashCode use
 * all four values.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

/**
 *  This class encapsulates a user's permissions on a single ticket
 *
 */


public class TicketPermissionContext {

    public static enum SupporterPermission {
        NONE, READ, READWRITE
    }

    /**
     * Built with the two-argument constructor, so its dispatcher flag comes from the account that
     * is current when this class is initialized. Because it is not an inquiry, that flag never
     * grants dispatcher access through hasDispatcherAccessToTicket.
     */
    private static final TicketPermissionContext ARTIFICAL_SUPPORTER = new TicketPermissionContext(false, SupporterPermission.READWRITE);

    /**
     * Inquiry plus dispatcher, with no owner or supporter rights, so only
     * hasDispatcherAccessToTicket is true.
     */
    private static final TicketPermissionContext ARTIFICAL_DISPATCHER = new TicketPermissionContext(false, SupporterPermission.NONE, true,  true);

    /**
     * Owner only, with no supporter or dispatcher rights, so hasEnduserAccessToTicket is true.
     */
    private static final TicketPermissionContext ARTIFICAL_TICKET_OWNER = new TicketPermissionContext(true, SupporterPermission.NONE, false,  false);

    private boolean ticketOwner;

    /**
     * The initializer is always overwritten by the four-argument constructor.
     */
    private boolean isInquiry = false;

    private boolean isDispatcher;

    private SupporterPermission supporterPermissions;

    public TicketPermissionContext(boolean ticketOwner, SupporterPermission supporterPermissions) {
        this(ticketOwner,supporterPermissions,false);
    }

    public TicketPermissionContext(boolean ticketOwner, SupporterPermission supporterPermissions,
            boolean isInquiry) {
        this(ticketOwner,supporterPermissions,isInquiry, HDUsersAndGroups.isDispatcher(UserManager.getInstance().getCurrentUserAccount()));
    }

    public TicketPermissionContext(boolean ticketOwner, SupporterPermission supporterPermissions, boolean isInquiry, boolean isDispatcher) {
        // Enforces the rule that an inquiry ticket has no supporter access. Both READ and
        // READWRITE are refused here.
        if(isInquiry && supporterPermissions != SupporterPermission.NONE)
            throw new IllegalArgumentException("If a ticket is inquiry, noone can have supporter-access (bearbeitung) to a ticket!");
        this.ticketOwner = ticketOwner;
        this.supporterPermissions = supporterPermissions;
        this.isInquiry = isInquiry;
        this.isDispatcher = isDispatcher;
    }

    public boolean isTicketOwner() {
        return ticketOwner;
    }

    public boolean isDispatcher() {
        return isDispatcher;
    }

    public SupporterPermission getSupporterPermissions() {
        return supporterPermissions;
    }

    public boolean hasAnyAccessToTicket() {
        return isTicketOwner() || hasSupporterAccessToTicket() || hasDispatcherAccessToTicket();
    }

    public boolean hasEnduserAccessToTicket() {
        // End-user access means owner without supporter or dispatcher access. For example, an
        // owner who also holds READ gets false.
        return isTicketOwner() && !hasSupporterAccessToTicket() && !hasDispatcherAccessToTicket();
    }

    public boolean hasSupporterAccessToTicket() {
        // Both READ and READWRITE count as supporter access.
        return getSupporterPermissions() != SupporterPermission.NONE;
    }

    public boolean hasDispatcherAccessToTicket() {
        // Dispatcher rights apply only to inquiry tickets. A dispatcher on a dispatched ticket
        // gets false.
        return isInquiry && isDispatcher();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the constants that Boolean.hashCode uses for true and false.
        result = prime * result + (isDispatcher ? 1231 : 1237);
        result = prime * result + (isInquiry ? 1231 : 1237);
        result = prime * result + ((supporterPermissions == null) ? 0 : supporterPermissions.hashCode());
        result = prime * result + (ticketOwner ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TicketPermissionContext other = (TicketPermissionContext) obj;
        if (isDispatcher != other.isDispatcher)
            return false;
        if (isInquiry != other.isInquiry)
            return false;
        // Enum constants are compared by identity.
        if (supporterPermissions != other.supporterPermissions)
            return false;
        if (ticketOwner != other.ticketOwner)
            return false;
        return true;
    }

    public static TicketPermissionContext artificialFullAccess (boolean ticketIsInquiry) {
        // An inquiry returns the shared dispatcher context; otherwise the shared supporter context
        // is returned.
        return ticketIsInquiry ? TicketPermissionContext.artificialDispatcherForInquiry() : TicketPermissionContext.artificialSupporterForDispatchedTicket();
    }

    public static TicketPermissionContext artificialSupporterForDispatchedTicket() {
        // Returns the same shared instance on every call.
        return ARTIFICAL_SUPPORTER;
    }

    public static TicketPermissionContext artificialDispatcherForInquiry() {
        return ARTIFICAL_DISPATCHER;
    }

    public static TicketPermissionContext artificialTicketOwner() {
        return ARTIFICAL_TICKET_OWNER;
    }

}
