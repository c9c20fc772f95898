/*
 * Decides what the current user may do with tickets and REA steps by building a
 * TicketPermissionContext from ticket ownership and supporter rights. Most read and write checks
 * load the ticket through the read DAO given to the constructor and delegate to
 * getTicketPermissionInfo. That method combines hasOwnerAccess with system-wide and resource-based
 * permissions. A ticket that does not exist yields a null context, which the read and write checks
 * treat as allowed, while a missing logged-in user makes getTicketPermissionInfo throw
 * AccessDeniedException.
 */
package com.inet.helpdesk.ticketmanager.access;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The implementation of {@link TicketPermissionChecker}.
 */
public class TicketPermissionCheckerImpl implements TicketPermissionChecker {

    /**
     * Source of tickets, REA steps and bundle members for the checks; set once in the constructor.
     */
    private TicketReadDAO readDAO;


    public TicketPermissionCheckerImpl( TicketReadDAO readDAO )
    {
        this.readDAO = readDAO;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker#checkCurrentUserCanReadTicket(int)
     */
    @Override
    public boolean checkCurrentUserCanReadTicket( int ticketID )
    {
        // Only a found ticket without any access is refused; a missing ticket returns true, and no
        // logged-in user throws AccessDeniedException from getTicketPermissionInfo.
        TicketPermissionContext context = getTicketPermissionInfo( ticketID );
        if( context != null && !context.hasAnyAccessToTicket() ) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker#checkCurrentUserCanReadReaStep(int)
     */
    @Override
    public boolean checkCurrentUserCanReadReaStep( int reaStepID )
    {
        ReaStepVO reaStep = readDAO.getReaStep( reaStepID );

        // A step that cannot be loaded is reported readable, as is one whose ticket from
        // getOrgBunID is missing.
        if( reaStep == null ) {
            return true;
        }

        int ticketId = reaStep.getOrgBunID();

        TicketPermissionContext context;
        context = getTicketPermissionInfo( ticketId );
        if( context == null ) {
            return true;
        }
        if( context.hasAnyAccessToTicket() ) {
            return true;
        }

        // Without access to that ticket, the user may still read the step through another ticket
        // of its bundle, but only with end-user access to that member and only if the step is
        // bundle-visible. Unreadable members are skipped, and with no match the result is false.
        List<TicketVOSingle> bundleMembers = readDAO.getTicketsInBundle( reaStep.getBunID(), true );
        for( TicketVOSingle bundleMember : bundleMembers ) {
            context = getTicketPermissionInfo( bundleMember.getID() );
            //skip bundle members that could not be read
            if( context == null ) {
                continue;
            } else if( !context.hasEnduserAccessToTicket()
                || !reaStep.isBundleVisible() )
            {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Grants owner rights when the current user is the ticket's owner, or supervises a group whose
     * ID equals the owner's group ID. No owner, no logged-in user, or a workflow ID that is set
     * and differs from the ticket's ID gives false.
     */
    private boolean hasOwnerAccess( @Nullable GUID ownerGUID, TicketVO ticket )
    {
        if( ownerGUID == null ) {
            return false;
        }
        if( ticket.getWorkflowID() != null && ticket.getWorkflowID() != ticket.getID() )
        {
            return false;
        }

        boolean hasAccess = false;
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if( userAccount == null ) { // user has not logged in
            return false;
        } else if( userAccount != null && userAccount.getID().equals( ownerGUID ) ) {
            hasAccess = true;
        } else {
            // An owner user ID below 0 skips the supervisor check, leaving false.
            int ownerId = HDUsersAndGroups.getUserID( ownerGUID );
            if( ownerId > -1 ) {
                UserAccount ownerUser = HDUsersAndGroups.getUserAccount( ownerId );
                if( ownerUser != null) {
                    Integer ownerGroupId = (Integer)ownerUser.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
                    if(  ownerGroupId != null ) {
                        UserGroupVOManager groupManager = UserGroupVOManager.getInstance();
                        List<UserGroupVO> usergroups = groupManager.getGroupsWhereUserIsSupervisor( userAccount.getID() );
                        // Example: an owner in group 12 and a current user supervising groups 3
                        // and 12 gives true; the loop continues after a match without changing the
                        // result.
                        for( UserGroupVO currentusergroup : usergroups ) {
                            if( currentusergroup.getId() == ownerGroupId.intValue() ) {
                                hasAccess = true;
                            }
                        }
                    }
                }
            }
        }
        return hasAccess;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker#checkCurrentUserCanWriteTicket(int)
     */
    @Override
    public boolean checkCurrentUserCanWriteTicket( int ticketID )
    {
        // A missing ticket is allowed and a ticket without any access is refused; after that,
        // ownership, read-write supporter rights or dispatcher access each suffice, and a
        // read-only supporter gets false.
        TicketPermissionContext context = getTicketPermissionInfo( ticketID );
        if( context == null ) {
            return true;
        }
        if( !context.hasAnyAccessToTicket() ) {
            return false;
        }
        if( context.isTicketOwner() ) {
            return true;
        }
        if( context.getSupporterPermissions() == TicketPermissionContext.SupporterPermission.READWRITE ) {
            return true;
        }
        if( context.hasDispatcherAccessToTicket() ) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker#throwExceptionIfCurrentUserIsNotDispatcher()
     */
    @Override
    public void throwExceptionIfCurrentUserIsNotDispatcher() throws AccessDeniedException
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        // No logged-in user is refused the same way as a user without the dispatcher permission.
        if( userAccount == null || !SystemPermissionChecker.hasAnyPermission( userAccount, HdPermissions.DISPATCHER ) ) {
            throw new AccessDeniedException( HdPermissions.DISPATCHER );
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker#checkCanChangeOwnerInTicket(int)
     */
    @Override
    public boolean checkCanChangeOwnerInTicket(int ticketID)
    {
        // Reads through the ticket manager's reader rather than the DAO; an unknown ticket gives
        // false, while a ticket without a resource gives true.
        TicketVO ticket = TicketManager.getReader().getTicket( ticketID );
        if( ticket == null ) {
            return false;
        }
        GUID resourceID = ticket.getResourceID();
        if( resourceID != null ) {
            UserGroupInfo ugi = UserGroupManager.getInstance().getGroup( resourceID );
            // A resource ID that no longer resolves is treated like a ticket without a resource.
            // Flag 2 in the resource field settings allows changing the owner.
            if( ugi != null && !ResourceFieldSettings
                .isSet( (Integer)ugi.getValue( HDUsersAndGroups.RES_FIELD_SETTINGS ),
                        2 ) )
            {
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker#getTicketPermissionInfo(int)
     */
    @Override
    public TicketPermissionContext getTicketPermissionInfo( int ticketID ) throws AccessDeniedException
    {
        // Null for an unknown ticket ID, which the read and write checks in this class treat as
        // allowed.
        TicketVO ticket = readDAO.getTicket( ticketID );
        if( ticket == null ) {
            return null;
        }
        return getTicketPermissionInfo( ticket );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker#getTicketPermissionInfo(com.inet.helpdesk.core.ticketmanager.model.TicketVO)
     */
    @Override
    public TicketPermissionContext getTicketPermissionInfo( TicketVO ticket ) throws AccessDeniedException
    {
        boolean isOwner = false;
        GUID ownerGUID = ticket.getOwnerID();
        // Ownership is judged on the ticket as passed, before any switch to the bundle's ticket
        // below.
        isOwner = hasOwnerAccess( ownerGUID, ticket );
        TicketPermissionContext.SupporterPermission perm = TicketPermissionContext.SupporterPermission.NONE;

        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // No logged-in user ends in AccessDeniedException.
        if( currentUserAccount == null ) {
            throw new AccessDeniedException();
        }

        // Inquiries keep NONE; for other tickets, system-wide read-write permission gives
        // READWRITE and skips the resource check.
        if( !ticket.isInquiry() ) {
            //now check if the current user is supporter
            if( SystemPermissionChecker.hasAnyPermission( currentUserAccount, HdPermissions.TICKET_RESOURCES_READ_WRITE ) ) {
                perm = TicketPermissionContext.SupporterPermission.READWRITE;
            } else {
                if( SystemPermissionChecker.hasAnyPermission( currentUserAccount, HdPermissions.TICKET_RESOURCES_READ ) ) {
                    perm = TicketPermissionContext.SupporterPermission.READ;
                }

                // When the ticket's ID differs from its bundle ID, the ticket with the bundle ID
                // is loaded with the system reader, so the resource and the inquiry flag in the
                // returned context come from that ticket.
                if( ticket.getID() != ticket.getBundleID() ) {
                    ticket = TicketManager.getReaderForSystem().getTicket( ticket.getBundleID() );
                }
                GUID resourceID = ticket.getResourceID();
                if( resourceID != null ) 
                {
                    UserGroupInfo ressourceGroup = UserGroupManager.getInstance().getGroup( resourceID );
                    // Write is tested before read, so resource write rights give READWRITE; with
                    // no resource-based right, any system-wide READ stays.
                    if( HDUsersAndGroups.hasWritePermissionInResource( currentUserAccount.getID(), ressourceGroup ) ) 
                    {
                        perm = TicketPermissionContext.SupporterPermission.READWRITE;
                    } 
                    else if( HDUsersAndGroups.hasAccessInResource( currentUserAccount.getID(), ressourceGroup ) ) 
                    {
                        perm = TicketPermissionContext.SupporterPermission.READ;
                    }
                }
            }
        }

        return new TicketPermissionContext( isOwner, perm, ticket.isInquiry() );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker#isDispatcher()
     */
    @Override
    public boolean isDispatcher()
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if( userAccount == null ) {
            // Only a missing user throws here; the dispatcher test itself uses
            // HDUsersAndGroups.isDispatcher, unlike the permission check in
            // throwExceptionIfCurrentUserIsNotDispatcher.
            throw new AccessDeniedException();
        }
        return HDUsersAndGroups.isDispatcher( userAccount );
    }

}
