/*
 * Decides whether the current user may run a ticket action, bundle tickets, edit a step's text,
 * change ticket fields or create a ticket, and returns an ActionCheckError for the first rule that
 * fails, or null when the request is allowed. Most entry points load the ticket and its permission
 * context and then pass them to checkAction(ActionVO, TicketVO, TicketPermissionContext). That
 * method runs general guards, works out a role for the current user on that ticket, and then
 * applies the rules of an action-id switch. The only instance state is the ticket reader and the
 * permission checker set in the constructor. The current user, the actions, the groups, the
 * plugins and the configuration all come from singletons on each call.
 */
package com.inet.helpdesk.ticketmanager.access;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.BundleBehavior;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketActionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.ticketmanager.TicketReaderImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.mail.Mail;

/**
 * Check Actions with Ticket.
 */
public class TicketActionCheckerImpl implements TicketActionChecker {

    /**
     * Helper to mark possible user roles for ticket.
     */
    private static enum UserRole {
        /**
         * Roles are chosen by determineUserRole with the precedence privileged, dispatcher,
         * supporter, enduser, none. The code only compares them with == and switch, so their
         * declaration order carries no meaning.
         */
        none, // No access
        enduser,
        dispatcher,
        supporter,
        // Privileged system account
        privileged
    }

    /**
     * Loads tickets under a given permission context. It is used for the action list, for the
     * id-based checkAction, for the slaves in bundling and for field updates, while the other
     * paths use the TicketManager readers.
     */
    private TicketReaderImpl readDAO = null;

    /**
     * Supplies the per-ticket permission contexts and the checker-level isDispatcher and
     * owner-change tests that several action cases consult.
     */
    private TicketPermissionCheckerImpl ticketPermissionChecker;

    /**
     * A single static instance shared by every checker. Only checkAktionBuendeln reads it, to pick
     * which extra rule, if any, a bundle must satisfy.
     */
    private final static ConfigValue<BundleBehavior> BUNDLE_BEHAVIOR_VALUE = new ConfigValue<>(HDConfigKeys.BUNDLE_BEHAVIOR);

    /**
     * Creates the checker with a ticket reader and a permission checker.
     *
     * @param readDAO Reader to get ticket from database
     * @param permissionChecker Checker accessing a ticket
     */
    public TicketActionCheckerImpl( TicketReaderImpl readDAO, TicketPermissionCheckerImpl permissionChecker )
    {
        this.readDAO = readDAO;
        this.ticketPermissionChecker = permissionChecker;
    }

    @Override
    public List<ActionVO> getAllPossibleActionsForTicket( int ticketid )
    {
        // A missing context means the current user cannot see the ticket. Callers then get null,
        // not an empty list, and must handle both.
        TicketPermissionContext ticketPermissionInfo = ticketPermissionChecker.getTicketPermissionInfo( ticketid );
        if( ticketPermissionInfo == null )
        {
            // No ticket permission -> no actions
            return null;
        }
        TicketVO ticket = readDAO.getTicket( ticketid, ticketPermissionInfo );
        ArrayList<ActionVO> possibleActions = new ArrayList<>();
        // Extension actions for this ticket are appended to the same list object as the base
        // actions, so the single loop below checks both kinds. Base actions come first, then the
        // actions of each factory in plugin order.
        List<ActionVO> actions = ActionManager.getInstance().getAll( true );
        HDLogger.debug( "Actions available " + actions.size() );
        List<TicketActionExtensionFactory> extensionFactories = ServerPluginManager.getInstance().get( TicketActionExtensionFactory.class );
        for( TicketActionExtensionFactory ticketActionExtensionFactory : extensionFactories )
        {
            List<ActionVO> result = ticketActionExtensionFactory.additionalActionsForTicket( ticket );
            actions.addAll( result );
        }

        // This role is computed only for the debug message below. checkAction works out its own
        // role again for every candidate action.
        UserRole userrole = determineUserRole( ticket, ticketPermissionInfo );
        for( ActionVO actionVO : actions )
        {
            // Each candidate goes through the full checkAction, including the extension
            // preconditions and the user's allowed-action set. The result therefore holds exactly
            // the actions that would pass that check for this user and ticket at this moment.
            if( checkAction( actionVO, ticket, ticketPermissionInfo ) == null )
            {
                HDLogger.debug( "Action Add: " + actionVO.getDisplayValue() + " internal: " + actionVO.isInternal() + " hidden: " + actionVO.isHidden() + " deleted: " + actionVO.isDeleted() );
                possibleActions.add( actionVO );
            }
            else
            {
                HDLogger.debug( "Action not available: " + actionVO.getDisplayValue() + " " + userrole );
            }
        }
        return possibleActions;
    }

    /**
     * Method for actionid checks accessed from user side.
     *
     * @param action action to check
     * @param ticketid ticketid to check
     * @param ticketPermissionInfo permission info
     * @return Error or null
     * @throws IllegalArgumentException if the ticket does not exist
     */
    public ActionCheckError checkAction( ActionVO action, int ticketid, TicketPermissionContext ticketPermissionInfo )
    {
        // A missing ticket is treated as a caller error and thrown. The TicketVO overload reports
        // every other problem as an ActionCheckError instead.
        TicketVO ticket = readDAO.getTicket( ticketid, ticketPermissionInfo );
        if( ticket == null )
        {
            // This exception propagates through the two-argument checkAction and through every
            // path that uses it, such as bundling and step-text checks.
            throw new IllegalArgumentException( "Ticket does not exists: " + ticketid );
        }
        return checkAction( action, ticket, ticketPermissionInfo );
    }

    /**
     * Create an error for illegal ticket settings.
     *
     * @param messageKey message key for error message
     * @param params optional parameters for message
     * @return Created ActionCheckError
     * @see ActionCheckError#createForTicketSettingMismatch(String)
     */
    private ActionCheckError createTicketSettingMismatchError( String messageKey, Object... params )
    {
        // The error factories below all build the localized text from Tickets.MSG with the given
        // parameters. Which factory is used sets the error category that callers see (setting
        // mismatch, access denied or illegal state), so the category matters as much as the
        // message.
        return ActionCheckError.createForTicketSettingMismatch( Tickets.MSG.getMsg( messageKey, params ) );
    }

    /**
     * Create an error for access violation.
     *
     * @param messageKey message key for error message
     * @param params optional parameters for message
     * @return Created ActionCheckError
     * @see ActionCheckError#createForAccessDenied(String)
     */
    private ActionCheckError createAccessDeniedError( String messageKey, Object... params )
    {
        // Used both for rules tied to a role and for the per-user allowed-action test. Callers
        // cannot tell these two apart by error code, only by message.
        return ActionCheckError.createForAccessDenied( Tickets.MSG.getMsg( messageKey, params ) );
    }

    /**
     * Create an error for access violation (normal action).
     *
     * @param actionName action name for message
     * @return Created ActionCheckError
     */
    private ActionCheckError createAccessDeniedErrorActionNotForUser( String actionName )
    {
        // Shared by every case that turns end users away, with the action's display name as the
        // only parameter.
        return createAccessDeniedError( "actionchecker.actionNotForEnduser", actionName );
    }

    /**
     * Create an error for access violation (modification not allowed).
     *
     * @param ticketid ticket number
     * @return Created ActionCheckError
     */
    private ActionCheckError createAccessDeniedErrorNotModifyInquiry( Integer ticketid )
    {
        // Used for inquiry rules and also for cases that reject the dispatcher role outright, even
        // when the ticket is not an inquiry.
        return createAccessDeniedError( "actionchecker.notModifyInquiry", ticketid );
    }

    /**
     * Create an error for illegal ticket status.
     *
     * @param messageKey message key for error message
     * @param params optional parameters for message
     * @return Created ActionCheckError
     * @see ActionCheckError#createForIllegalTicketState(String)
     */
    private ActionCheckError createIllegalTicketStateError( String messageKey, Object... params )
    {
        // Used when the user may act in principle but the ticket's status, bundle position or
        // field values block the action.
        return ActionCheckError.createForIllegalTicketState( Tickets.MSG.getMsg( messageKey, params ) );
    }

    /**
     * Create an error for illegal ticket status (not open).
     *
     * @param ticketid ticket number
     * @return Created ActionCheckError
     */
    private ActionCheckError createIllegalTicketStateErrorForTicketNotOpen( Integer ticketid )
    {
        // Used both where a case demands an open status and where it only forbids closed or
        // deleted ones, so the message is the same for both tests.
        return createIllegalTicketStateError( "actionchecker.ticketNotOpen", ticketid );
    }

    /**
     * Create an error for illegal ticket status (slave ticket not allowed)
     *
     * @param actionName action name for message
     * @param ticketid ticket number
     * @return Created ActionCheckError
     */
    private ActionCheckError createIllegalTicketStateErrorTicketMustNotBeSlave( String actionName, Integer ticketid )
    {
        // Takes the action name first and the ticket id second, in the order the message key
        // expects its parameters.
        return createIllegalTicketStateError( "actionchecker.ticketMustNotBeSlave", actionName, ticketid );
    }

    /**
     * Method for actionid checks accessed from user side.
     *
     * @param action action to check
     * @param ticket ticket to check.
     * @param ticketPermissionInfo permission info
     * @return Error or null
     */
    @Override
    public ActionCheckError checkAction( ActionVO action, @Nonnull TicketVO ticket, TicketPermissionContext ticketPermissionInfo )
    {
        // The id is read before the null guards so that the "does not exist" message can name the
        // ticket. The ticket itself must therefore never be null here.
        int ticketid = ticket.getID();
        // The guards run in a fixed order: missing action, missing context, no logged-in user,
        // deleted action, extension veto, per-user permission, then role. The first failure is
        // returned, so a deleted action reports its deletion even to a user who could not run it
        // anyway.
        if( action == null )
        {
            return ActionCheckError.createForIllegalArgument( Tickets.MSG.getMsg( "error.actionNotSpecified" ) );
        }
        if( ticketPermissionInfo == null )
        {
            return ActionCheckError.createForIllegalArgument( Tickets.MSG.getMsg( "error.ticketDoesNotExist", ticketid ) );
        }
        // Only the presence of a current account is checked here. Whether that account is active
        // is tested later, in checkCurrentUserHasPermissionToExecuteAction.
        if( UserManager.getInstance().getCurrentUserAccount() == null )
        {
            return ActionCheckError.createForNotLoggedIn( "Login required" );
        }
        String actionName = action.getDisplayValue();
        // Deleted actions are rejected before any plugin or permission lookup takes place.
        if( action.isDeleted() )
        {
            return createTicketSettingMismatchError( "actionchecker.actionIsDeleted", actionName );
        }

        String result = null;
        // Every registered extension factory may veto the action. The first non-null message
        // becomes an illegal-state error, and later factories are not consulted.
        List<TicketActionExtensionFactory> extensionFactories = ServerPluginManager.getInstance().get( TicketActionExtensionFactory.class );
        for( TicketActionExtensionFactory ticketActionExtensionFactory : extensionFactories )
        {
            result = ticketActionExtensionFactory.checkActionPreconditions( ticket, action, ticketPermissionInfo );
            if( result != null )
            {
                return ActionCheckError.createForIllegalTicketState( result );
            }
        }

        // The per-user allowed-action set is checked before the role. A supporter with write
        // access still fails here when the action id is not granted to the account or to one of
        // its active groups.
        if( !checkCurrentUserHasPermissionToExecuteAction( action.getId() ) )
        {
            return createAccessDeniedError( "actionchecker.userHasNoPermissionForAction", actionName );
        }
        // Returning here for none means that every role switch below sees only privileged,
        // dispatcher, supporter or enduser. A default branch inside a case is therefore reached
        // only by listed roles that the case does not name.
        UserRole userrole = determineUserRole( ticket, ticketPermissionInfo );
        if( userrole == UserRole.none )
        {
            return createAccessDeniedError( "actionchecker.ticketNoWriteAccess", ticketid );
        }

        // Each case applies its own role rules. A break means the action passed, and ids without a
        // case of their own use the default branch at the end.
        switch( action.getId() )
        {
            // Only end users are turned away. Privileged, dispatcher and supporter roles pass
            // without any status or bundle test.
            case -33:
            {
                switch( userrole )
                {
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // Privileged and supporter roles need an open ticket that is not a bundle slave. A
            // dispatcher only needs the ticket not to be closed or deleted, and may act on slaves.
            // End users are rejected.
            case -31:
            {
                switch( userrole )
                {
                    // checkTicketIsOpen is the stricter test. If Status treats some status as
                    // neither open nor closed or deleted, the dispatcher branch below accepts it
                    // while this branch does not.
                    case privileged:
                    case supporter:
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        if( ticket.isSlaveInBundle() )
                        {
                            return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                        }
                        break;
                    case dispatcher:
                        if( checkTicketIsClosed( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // Same role and status rules as the case above.
            case -30:
            {
                switch( userrole )
                {
                    case privileged:
                    case supporter:
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        if( ticket.isSlaveInBundle() )
                        {
                            return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                        }
                        break;
                    case dispatcher:
                        if( checkTicketIsClosed( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // Same role and status rules as the two cases above.
            case -29:
            {
                switch( userrole )
                {
                    case privileged:
                    case supporter:
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        if( ticket.isSlaveInBundle() )
                        {
                            return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                        }
                        break;
                    case dispatcher:
                        if( checkTicketIsClosed( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // These three ids share the same rules as the cases just above: open and not a slave
            // for privileged and supporter, not closed for dispatcher, and rejection for end
            // users.
            case -28:
            case -27:
            case -26:
            {
                switch( userrole )
                {
                    case privileged:
                    case supporter:
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        if( ticket.isSlaveInBundle() )
                        {
                            return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                        }
                        break;
                    case dispatcher:
                        if( checkTicketIsClosed( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // The slave test comes before the role switch, so it applies to every role. For
            // privileged and supporter the date test runs before the open test, which means a
            // closed ticket with neither date field set reports the date message. Dispatcher and
            // end user are always rejected.
            case -25:
            {
                if( ticket.isSlaveInBundle() )
                {
                    return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                }
                switch( userrole )
                {
                    case privileged:
                    case supporter:
                        // The check passes when at least one of the two date fields holds a value.
                        // It fails only when both are null.
                        if( ticket.getValue( Tickets.FIELD_WIEDERVORLAGEDATE ) == null && ticket.getValue( Tickets.FIELD_TERMINVEREINBARUNG ) == null )
                        {
                            return createIllegalTicketStateError( "actionchecker.terminEntfernenOnlyIfTermin", ticketid );
                        }
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    case dispatcher:
                        return createAccessDeniedErrorNotModifyInquiry( ticketid );
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        return createAccessDeniedError( "actionchecker.ticketNoWriteAccess", ticketid );
                }
                break;
            }
            // Only the privileged account may run this action. Every other role gets the same
            // error, whatever the ticket's state.
            case -24:
            {
                switch( userrole )
                {
                    case privileged:
                        break;
                    default:
                        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
                }
                break;
            }
            // The same privileged-only rule, shared by three ids, with no status or bundle test.
            case -23:
            case -11:
            case -9:
            {
                switch( userrole )
                {
                    case privileged:
                        break;
                    default:
                        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
                }
                break;
            }
            // The three staff roles are rejected on closed or deleted tickets unless server option
            // 32 is set. End users are always rejected, and bundle slaves are not tested at all.
            case -22:
            {
                switch( userrole )
                {
                    case privileged:
                    case dispatcher:
                    case supporter:
                        if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) && !ServerOptions.isOptionSet( 32 ) )
                        {
                            return createIllegalTicketStateError( "actionchecker.ticketAlreadyClosedOrDeleted", ticketid );
                        }
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                }
                break;
            }
            // Staff roles may act on closed tickets when server option 32 is set. End users are
            // rejected on closed or deleted tickets whatever that option is.
            case -21:
            {
                switch( userrole )
                {
                    case privileged:
                    case dispatcher:
                    case supporter:
                        if( checkTicketIsClosed( ticket ) && !ServerOptions.isOptionSet( 32 ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    case enduser:
                        if( checkTicketIsClosed( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    default:
                }
                break;
            }
            // Slaves are rejected for every role before the role switch. The privileged,
            // dispatcher and supporter roles then all need an open status, and end users are
            // rejected.
            case -20:
            {
                if( ticket.isSlaveInBundle() )
                {
                    return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                }
                switch( userrole )
                {
                    case privileged:
                    case dispatcher:
                    case supporter:
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // These ids have no rules of their own. Only the general guards above decide, so any
            // role with write access, end users included, passes.
            case -19:
            case -18:
            {
                break;
            }
            // Privileged and supporter roles need an open ticket that is not a slave. A dispatcher
            // needs an open ticket but may act on slaves. End users are rejected.
            case -17:
            {
                switch( userrole )
                {
                    case privileged:
                    case supporter:
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        if( ticket.isSlaveInBundle() )
                        {
                            return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                        }
                        break;
                    case dispatcher:
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // Only the privileged account gets past the role switch, and only for an open ticket
            // that is not an inquiry. The ticket's resource may then still block the action.
            case -16:
            {
                switch( userrole )
                {
                    case privileged:
                        if( ticket.isInquiry() )
                        {
                            return createAccessDeniedErrorNotModifyInquiry( ticketid );
                        }
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    default:
                        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
                }

                // A ticket with no resource skips the resource test entirely and passes.
                GUID resourceID = ticket.getResourceID();
                if( !( resourceID == null ) )
                {
                    UserGroupInfo ressourceGroup = UserGroupManager.getInstance().getGroup( resourceID );
                    Integer resSettingsBitMask = ressourceGroup == null ? null : ressourceGroup.getValue( HDUsersAndGroups.RES_FIELD_SETTINGS );

                    // At least one of the resource setting values 8, 40, 16 or 48 must be set,
                    // otherwise the resource does not offer this action. A resource ID whose group
                    // cannot be found does not block it.
                    if( ressourceGroup != null && !ResourceFieldSettings.isSet( resSettingsBitMask, 8 )
                        && !ResourceFieldSettings.isSet( resSettingsBitMask, 40 )
                        && !ResourceFieldSettings.isSet( resSettingsBitMask, 16 )
                        && !ResourceFieldSettings.isSet( resSettingsBitMask, 48 ) )
                    {
                        return createTicketSettingMismatchError( "actionchecker.noStopuhrInResource", ressourceGroup.getDisplayName(), ticketid );
                    }
                }
                break;
            }
            // Privileged and supporter roles are rejected only on closed or deleted tickets and on
            // slaves. A dispatcher is rejected only on closed or deleted tickets. End users are
            // rejected.
            case -15:
            {
                switch( userrole )
                {
                    case privileged:
                    case supporter:
                        if( checkTicketIsClosed( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        if( ticket.isSlaveInBundle() )
                        {
                            return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                        }
                        break;
                    case dispatcher:
                        if( checkTicketIsClosed( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // Only the privileged account may run this action. No status test follows.
            case -14:
            {
                switch( userrole )
                {
                    case privileged:
                        break;
                    default:
                        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
                }
                break;
            }
            // Privileged and supporter roles need an open ticket that is the master of a bundle,
            // so a ticket outside any bundle fails with the "not master" message. Dispatchers and
            // end users are rejected.
            case -13:
            {
                switch( userrole )
                {
                    case privileged:
                    case supporter:
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        if( !ticket.isMasterInBundle() )
                        {
                            return createIllegalTicketStateError( "actionchecker.ticketNotMaster", ticketid );
                        }
                        break;
                    case dispatcher:
                        return createAccessDeniedErrorNotModifyInquiry( ticketid );
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // A deleted ticket is rejected for every role first. Privileged users and end users
            // pass the role step. Dispatchers and supporters pass it only when they own the
            // ticket, as end users do.
            case -12:
            {
                if( Status.isDeletedStatus( ticket.getStatusID() ) )
                {
                    return createAccessDeniedError( "actionchecker.ticketAlreadyDeleted", ticketid );
                }
                switch( userrole )
                {
                    case privileged:
                    case enduser:
                        break;
                    case dispatcher:
                    case supporter:
                        if( !ticketPermissionInfo.isTicketOwner() )
                        {
                            return createAccessDeniedError( "actionchecker.onlyEnduserComment", ticketid );
                        }
                        break;
                    default:
                        return null;
                }
                // These extra rules apply only to closed tickets. Statuses 360 to 364 are always
                // rejected. Statuses 365 to 369 need the checker-level isDispatcher. Any other
                // closed status is rejected once the reactivation period has run out.
                if( Status.isClosedStatus( ticket.getStatusID() ) )
                {
                    if( ticket.getStatusID() >= 360 && ticket.getStatusID() <= 364 )
                    {
                        return createIllegalTicketStateError( "actionchecker.noReactivateOnClosedTicket", ticketid );
                    }
                    if( ticket.getStatusID() >= 365 && ticket.getStatusID() <= 369 && !ticketPermissionChecker.isDispatcher() )
                    {
                        return createAccessDeniedError( "actionchecker.reactivateOnClosedTicketAsDispatcher", ticketid );
                    }
                    // The current time is passed in, so the day count is measured from the
                    // ticket's close date up to now.
                    if( isReactivationTimeExpired( ticket, System.currentTimeMillis() ) )
                    {
                        return createIllegalTicketStateError( "actionchecker.noCommentOnClosedTicketAnymore", ticketid );
                    }
                }
                break;
            }
            // Privileged and dispatcher roles are rejected only on closed tickets. A supporter
            // also needs a resource on the ticket and permission from the permission checker to
            // change the owner. End users are rejected.
            case -10:
            {
                switch( userrole )
                {
                    case privileged:
                    case dispatcher:
                        if( checkTicketIsClosed( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    case supporter:
                    {
                        if( checkTicketIsClosed( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        // The supporter's checks run in a fixed order: closed status, then a
                        // missing resource, then owner-change permission. The first failing one
                        // supplies the message.
                        GUID resourceID = ticket.getResourceID();
                        if( resourceID == null )
                        {
                            return createIllegalTicketStateError( "actionchecker.noResourceForTicket", ticketid );
                        }
                        if( !ticketPermissionChecker.checkCanChangeOwnerInTicket( ticketid ) )
                        {
                            return createTicketSettingMismatchError( "actionchecker.noUserChangeInResource", ticketid );
                        }
                        break;
                    }
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // Every role, privileged included, receives this error, so this action id never passes
            // this check.
            case -8:
            {
                switch( userrole )
                {
                    default:
                        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
                }
            }
            // The three staff roles need an open ticket and a configured SMTP host. End users are
            // rejected.
            case -7:
            {
                switch( userrole )
                {
                    case privileged:
                    case dispatcher:
                    case supporter:
                    {
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        // A host that is null or contains only whitespace counts as not
                        // configured. This test runs after the open test, so a closed ticket
                        // reports its status first.
                        ConfigValue<String> mail_host = new ConfigValue<>( ConfigKey.MAIL_SMTPHOST );
                        if( mail_host.get() == null || mail_host.get().trim().isEmpty() )
                        {
                            return createTicketSettingMismatchError( "actionchecker.noSmtpHostConfigured" );
                        }
                        break;
                    }
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // The rules match those of -21: staff roles may act on closed tickets when server
            // option 32 is set, while end users never may.
            case -6:
            {
                switch( userrole )
                {
                    case privileged:
                    case dispatcher:
                    case supporter:
                        if( checkTicketIsClosed( ticket ) && !ServerOptions.isOptionSet( 32 ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    case enduser:
                        if( checkTicketIsClosed( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    default:
                }
                break;
            }
            // Privileged only, and the ticket must be open and must not be an inquiry. Dispatcher,
            // supporter and end user are rejected alike.
            case -5:
            {
                switch( userrole )
                {
                    case privileged:
                        if( ticket.isInquiry() )
                        {
                            return createAccessDeniedErrorNotModifyInquiry( ticketid );
                        }
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    default:
                        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
                }
                break;
            }
            // Privileged users are rejected on inquiries. Dispatchers are always rejected with the
            // inquiry message, supporters pass, and end users are rejected. Every role that passes
            // then needs an open ticket that is not a slave.
            case -3:
            {
                switch( userrole )
                {
                    case privileged:
                        if( ticket.isInquiry() )
                        {
                            return createAccessDeniedErrorNotModifyInquiry( ticketid );
                        }
                        break;
                    case dispatcher:
                        return createAccessDeniedErrorNotModifyInquiry( ticketid );
                    case supporter:
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        return null;
                }
                if( !checkTicketIsOpen( ticket ) )
                {
                    return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                }
                if( ticket.isSlaveInBundle() )
                {
                    return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                }
                break;
            }
            // Privileged and dispatcher roles skip the role check. Supporters and end users on
            // statuses 365 to 369 need the checker-level isDispatcher. After that, every role
            // requires a closed or deleted ticket outside statuses 360 to 364.
            case -2:
            {
                switch( userrole )
                {
                    case privileged:
                    case dispatcher:
                        break;
                    case supporter:
                    case enduser:
                        if( ticket.getStatusID() >= 365 && ticket.getStatusID() <= 369 && !ticketPermissionChecker.isDispatcher() )
                        {
                            return createAccessDeniedError( "actionchecker.reactivateOnClosedTicketAsDispatcher", ticketid );
                        }
                        break;
                    default:
                        return null;
                }
                // This reverses the usual rule: an open ticket fails here. For example, status 365
                // passes for a privileged user, while status 362 passes this test but is rejected
                // just below.
                if( !Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
                {
                    return createIllegalTicketStateError( "actionchecker.ticketMustBeClosedOrDeleted", ticketid );
                }
                if( ticket.getStatusID() >= 360 && ticket.getStatusID() <= 364 )
                {
                    return createIllegalTicketStateError( "actionchecker.noReactivateOnClosedTicket", ticketid );
                }
                break;
            }
            // Privileged and supporter roles need an open ticket that is not a slave. Dispatchers
            // are rejected with the inquiry message and end users with the end-user message.
            case -1:
            {
                switch( userrole )
                {
                    case privileged:
                    case supporter:
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        if( ticket.isSlaveInBundle() )
                        {
                            return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                        }
                        break;
                    case dispatcher:
                        return createAccessDeniedErrorNotModifyInquiry( ticketid );
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // The role rules match those of -3. Afterwards only an open status is required, and
            // slaves are allowed.
            case 1:
            {
                switch( userrole )
                {
                    case privileged:
                        if( ticket.isInquiry() )
                        {
                            return createAccessDeniedErrorNotModifyInquiry( ticketid );
                        }
                        break;
                    case dispatcher:
                        return createAccessDeniedErrorNotModifyInquiry( ticketid );
                    case supporter:
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        return null;
                }
                if( !checkTicketIsOpen( ticket ) )
                {
                    return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                }
                break;
            }
            // Closed or deleted tickets are rejected for every role. Slaves are rejected for every
            // role except dispatcher. End users are additionally rejected on bundle masters.
            case 2:
            {
                switch( userrole )
                {
                    case privileged:
                    case supporter:
                        if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
                        {
                            return createIllegalTicketStateError( "actionchecker.ticketAlreadyClosedOrDeleted", ticketid );
                        }
                        if( ticket.isSlaveInBundle() )
                        {
                            return createIllegalTicketStateError( "actionchecker.slavesCanNotBeClosedOrDeleted" );
                        }
                        break;
                    case dispatcher:
                        if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
                        {
                            return createIllegalTicketStateError( "actionchecker.ticketAlreadyClosedOrDeleted", ticketid );
                        }
                        break;
                    case enduser:
                        if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
                        {
                            return createIllegalTicketStateError( "actionchecker.ticketAlreadyClosedOrDeleted", ticketid );
                        }
                        if( ticket.isSlaveInBundle() )
                        {
                            return createIllegalTicketStateError( "actionchecker.slavesCanNotBeClosedOrDeleted" );
                        }
                        if( ticket.isMasterInBundle() )
                        {
                            return createAccessDeniedError( "actionchecker.endusersNotCloseTicketInBundles" );
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // The rules match those of -15: no closed or deleted tickets, no slaves for privileged
            // and supporter, dispatchers may act on slaves, and end users are rejected.
            case 3:
            {
                switch( userrole )
                {
                    case privileged:
                    case supporter:
                        if( checkTicketIsClosed( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        if( ticket.isSlaveInBundle() )
                        {
                            return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                        }
                        break;
                    case dispatcher:
                        if( checkTicketIsClosed( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // Only the privileged account passes this check. checkCreateNewTicket tests the same
            // id only against the allowed-action sets, not against this rule.
            case 4:
            {
                switch( userrole )
                {
                    case privileged:
                        break;
                    default:
                        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
                }
                break;
            }
            // Privileged and supporter roles need an inquiry and the checker-level isDispatcher,
            // with no status test. A dispatcher, the role given for inquiries, only needs an open
            // ticket. End users are rejected.
            case 5:
            {
                switch( userrole )
                {
                    case privileged:
                    case supporter:
                        if( !ticket.isInquiry() )
                        {
                            return createIllegalTicketStateError( "actionchecker.ticketNotAnInquiry", ticketid );
                        }
                        if( !ticketPermissionChecker.isDispatcher() )
                        {
                            return createAccessDeniedError( "actionchecker.authorizeAsDispatcher", ticketid );
                        }
                        break;
                    case dispatcher:
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        break;
                }
                break;
            }
            // Privileged only, on an open ticket that is neither an inquiry nor a slave. Every
            // other role is rejected.
            case 6:
            {
                switch( userrole )
                {
                    case privileged:
                        if( ticket.isInquiry() )
                        {
                            return createAccessDeniedErrorNotModifyInquiry( ticketid );
                        }
                        if( !checkTicketIsOpen( ticket ) )
                        {
                            return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                        }
                        if( ticket.isSlaveInBundle() )
                        {
                            return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                        }
                        break;
                    default:
                        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
                }
                break;
            }
            // A supporter is checked against the resource settings and the dispatcher rules and
            // then runs into the privileged slave test. A dispatcher goes straight to the common
            // tests after the switch. End users get their own full set of tests and return from
            // inside the switch.
            case 7:
            {
                switch( userrole )
                {
                    case supporter:
                    {
                        // check for resource assigned to ticket
                        GUID resID = ticket.getResourceID();
                        if( resID != null )
                        {
                            // A resource id whose group cannot be found does not block the action.
                            // Only a found group without setting 1 does.
                            UserGroupInfo res = UserGroupManager.getInstance().getGroup( ticket.getResourceID() );
                            if( res != null && !ResourceFieldSettings.isSet( res.getValue( HDUsersAndGroups.RES_FIELD_SETTINGS ), 1 ) )
                            {
                                return createTicketSettingMismatchError( "actionchecker.resourceDeleteTicketDisabledInConfig" );
                            }
                        }
                        // Statuses 365 to 369, as well as any inquiry, require the checker-level
                        // isDispatcher for supporters.
                        if( ( ( ticket.getStatusID() >= 365 && ticket.getStatusID() <= 369 ) || ticket.isInquiry() ) && !ticketPermissionChecker.isDispatcher() )
                        {
                            return createAccessDeniedError( "actionchecker.reactivateOnClosedTicketAsDispatcher", ticketid );
                        }
                    }
                    // falls through to the slave check
                    case privileged:
                        if( ticket.isSlaveInBundle() )
                        {
                            return createIllegalTicketStateError( "actionchecker.slavesCanNotBeClosedOrDeleted" );
                        }
                        break;
                    case dispatcher:
                        break;
                    // End users are rejected on closed or deleted tickets, slaves, bundle masters
                    // and statuses 360 to 369. They return null directly, so the common tests
                    // after the switch never run for them.
                    case enduser:
                        if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
                        {
                            return createIllegalTicketStateError( "actionchecker.ticketAlreadyClosedOrDeleted", ticketid );
                        }
                        if( ticket.isSlaveInBundle() )
                        {
                            return createIllegalTicketStateError( "actionchecker.slavesCanNotBeClosedOrDeleted" );
                        }
                        if( ticket.isMasterInBundle() )
                        {
                            return createIllegalTicketStateError( "actionchecker.endusersNotCloseOrDeleteTicketInBundles" );
                        }
                        if( ticket.getStatusID() >= 360 && ticket.getStatusID() <= 369 )
                        {
                            return createAccessDeniedError( "actionchecker.reactivateOnClosedTicketAsDispatcher", ticketid );
                        }
                        return null;
                    default:
                        return null;
                }
                // These common tests apply to privileged, dispatcher and supporter roles. A
                // deleted ticket is rejected first, then statuses 360 to 364, so for example
                // status 366 passes for a privileged user.
                if( Status.isDeletedStatus( ticket.getStatusID() ) )
                {
                    return createIllegalTicketStateError( "actionchecker.ticketAlreadyDeleted", ticketid );
                }
                if( ticket.getStatusID() >= 360 && ticket.getStatusID() <= 364 )
                {
                    return createIllegalTicketStateError( "actionchecker.noReactivateOnClosedTicket", ticketid );
                }
                break;
            }
            // The role rules match those of -3, followed by an open status and a non-slave ticket.
            case 8:
            {
                switch( userrole )
                {
                    case privileged:
                        if( ticket.isInquiry() )
                        {
                            return createAccessDeniedErrorNotModifyInquiry( ticketid );
                        }
                        break;
                    case dispatcher:
                        return createAccessDeniedErrorNotModifyInquiry( ticketid );
                    case supporter:
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        return null;
                }
                if( !checkTicketIsOpen( ticket ) )
                {
                    return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                }
                if( ticket.isSlaveInBundle() )
                {
                    return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                }
                break;
            }
            // The role rules match those of -3. Afterwards only an open status is required, and
            // slaves are allowed, as in case 1.
            case 9:
            {
                switch( userrole )
                {
                    case privileged:
                        if( ticket.isInquiry() )
                        {
                            return createAccessDeniedErrorNotModifyInquiry( ticketid );
                        }
                        break;
                    case dispatcher:
                        return createAccessDeniedErrorNotModifyInquiry( ticketid );
                    case supporter:
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        return null;
                }
                if( !checkTicketIsOpen( ticket ) )
                {
                    return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                }
                break;
            }
            // Slaves are rejected for every role before the role switch. The role rules then match
            // those of -3, followed by an open status.
            case 10:
            {
                if( ticket.isSlaveInBundle() )
                {
                    return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                }
                switch( userrole )
                {
                    case privileged:
                        if( ticket.isInquiry() )
                        {
                            return createAccessDeniedErrorNotModifyInquiry( ticketid );
                        }
                        break;
                    case dispatcher:
                        return createAccessDeniedErrorNotModifyInquiry( ticketid );
                    case supporter:
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        return null;
                }
                if( !checkTicketIsOpen( ticket ) )
                {
                    return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                }
                break;
            }

            // Applies to every action id without a case of its own, including actions supplied by
            // extensions. Privileged and dispatcher roles are blocked on inquiries only for ids of
            // zero or more, supporters pass, and end users are rejected. All roles that pass then
            // need an open ticket.
            default:
            {
                switch( userrole )
                {
                    case privileged:
                    case dispatcher:
                        if( action.getId() >= 0 && ticket.isInquiry() )
                        {
                            return createAccessDeniedErrorNotModifyInquiry( ticketid );
                        }
                        break;
                    case supporter:
                        break;
                    case enduser:
                        return createAccessDeniedErrorActionNotForUser( actionName );
                    default:
                        return null;
                }
                if( !checkTicketIsOpen( ticket ) )
                {
                    return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
                }
                if( ticket.isSlaveInBundle() )
                {
                    // slaves only allow non-internal actions with a follow-up status in the open range
                    int folgeStatus = action.getStatusID();
                    // With a follow-up status of 200 the action is allowed, as it is with -100.
                    // Statuses 50, 100, 150, 300 and 400 are all rejected, and an internal action
                    // is rejected whatever its status.
                    if( action.isInternal() || ( folgeStatus <= 100 && folgeStatus != -100 ) || folgeStatus >= 300 || folgeStatus == 150 )
                    {
                        return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
                    }
                }
                break;
            }
        }
        // Reaching this point means that no guard and no case rule objected.
        return null;
    }

    /**
     * Get role/privilege level for current user account and given ticket
     *
     * @param ticket Ticket to get role for
     * @param ticketPermissionInfo Ticket permission info
     * @return Privilege level for current user account and given ticket
     */
    private UserRole determineUserRole( TicketVO ticket, TicketPermissionContext ticketPermissionInfo )
    {
        // The role is decided in this order: the privileged account id, then an inquiry to which
        // the user has dispatcher access, then supporter read-write permission, then ticket
        // ownership. So an owner who also has read-write access becomes a supporter, and a
        // supporter with dispatcher access on an inquiry becomes a dispatcher.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // Objects.equals allows a null account id without an exception.
        if( account != null && Objects.equals( UserManager.PRIVILEGED_ACCOUNT_ID, account.getID() ) )
        {
            return UserRole.privileged;
        }
        else if( ticket.isInquiry() && ticketPermissionInfo.hasDispatcherAccessToTicket() )
        {
            return UserRole.dispatcher;
        }
        else if( ticketPermissionInfo.getSupporterPermissions() == TicketPermissionContext.SupporterPermission.READWRITE )
        {
            return UserRole.supporter;
        }
        else if( ticketPermissionInfo.isTicketOwner() )
        {
            return UserRole.enduser;
        }
        return UserRole.none;
    }

    /**
     * Basic check if status/action is allowed for ticket.
     *
     * @param action action to check
     * @param ticketid id of ticket
     * @return Error or null
     */
    @Override
    public ActionCheckError checkAction( ActionVO action, int ticketid )
    {
        // Looks up the permission context and delegates. A missing ticket therefore surfaces as
        // the IllegalArgumentException of the int overload, not as an error value.
        TicketPermissionContext ticketPermissionInfo = ticketPermissionChecker.getTicketPermissionInfo( ticketid );
        return checkAction( action, ticketid, ticketPermissionInfo );
    }

    /**
     * Check if given ticket is closed
     *
     * @param ticket Ticket to check
     * @return True: closed
     */
    private boolean checkTicketIsClosed( TicketVO ticket )
    {
        // Deleted tickets count as closed here too, so every "closed" test in this class also
        // rejects deleted tickets.
        return Status.isClosedOrDeletedStatus( ticket.getStatusID() );
    }

    /**
     * Check if given ticket is open
     *
     * @param ticket Ticket to check
     * @return True: open
     */
    private boolean checkTicketIsOpen( TicketVO ticket )
    {
        // Requires a status that Status reports as open. Cases that should also accept statuses
        // outside both groups use !checkTicketIsClosed instead.
        return Status.isOpenStatus( ticket.getStatusID() );
    }

    /**
     * Check if supporter for given ticket has write access.
     *
     * @param ticketPermissionInfo permission info
     * @return True: supporter for ticket and write access
     */
    private boolean checkSupporterWriteAccess( TicketPermissionContext ticketPermissionInfo )
    {
        // Uses the same condition as the supporter role in determineUserRole, but without that
        // method's precedence. A privileged user or an inquiry dispatcher may pass it too.
        return ticketPermissionInfo.getSupporterPermissions() == TicketPermissionContext.SupporterPermission.READWRITE;
    }

    @Override
    public ActionCheckError checkAktionBuendeln( int masterid, List<Integer> slaveTicketIDs )
    {
        // The master's permission context is only used for the existence test. The action checks
        // for each ticket and the slave loads fetch their own contexts.
        return checkAktionBuendeln( masterid, slaveTicketIDs, ticketPermissionChecker.getTicketPermissionInfo( masterid ) );
    }

    /**
     * Method for actionid checks accessed from user side for bundling tickets.
     *
     * @param masterid id of master ticket for bundle
     * @param slaveTicketIDs list with slave ticket IDs
     * @param ticketPermissionInfo permission info
     * @return Error or null
     * @throws IllegalArgumentException if the ticketIDs are invalid.
     */
    public ActionCheckError checkAktionBuendeln( int masterid, List<Integer> slaveTicketIDs, TicketPermissionContext ticketPermissionInfo ) throws IllegalArgumentException
    {
        // Invalid input is thrown, not returned, and the tests run in order: missing master
        // context, null list, null element, empty list, master in the list. So [null] reports the
        // null element, not emptiness.
        if( ticketPermissionInfo == null )
        {
            throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.ticketDoesNotExist", masterid ) );
        }
        if( slaveTicketIDs == null )
        {
            throw new IllegalArgumentException( "list of ticket IDs must not be null" );
        }
        if( slaveTicketIDs.contains( null ) )
        {
            throw new IllegalArgumentException( "list of ticket IDs must not contain null" );
        }
        if( slaveTicketIDs.isEmpty() )
        {
            throw new IllegalArgumentException( "list of ticket IDs must not be empty" );
        }
        // The int master id is autoboxed and compared with equals, so a slave list of [7, 9] with
        // master 7 is rejected.
        if( slaveTicketIDs.contains( masterid ) )
        {
            throw new IllegalArgumentException( String.format( "tickets can not be bundled with themself, ticketID=\"%d\".", masterid ) );
        }
        // The master and then each slave must pass the same action id -1 for the current user. The
        // first error found is returned, and the remaining slaves are not checked.
        ActionCheckError error = checkAction( ActionManager.getInstance().get( -1 ), masterid );
        if( error != null )
        {
            return error;
        }
        // The list holds the master at index 0, followed by the slaves in input order. The
        // email-domain rule relies on index 0 being the master.
        List<TicketVO> masterTicket = new ArrayList<>();
        // The master is read through the TicketManager reader without a context, while slaves are
        // read through readDAO with each slave's own context.
        masterTicket.add( TicketManager.getReader().getTicket( masterid ) );
        for( Integer slaveid : slaveTicketIDs )
        {
            error = checkAction( ActionManager.getInstance().get( -1 ), slaveid );
            if( error != null )
            {
                return error;
            }
            // The slave has already passed checkAction, which loads it through readDAO and throws
            // if it is missing, so it is present when it is read again here.
            TicketVO slaveticket = readDAO.getTicket( slaveid, ticketPermissionChecker.getTicketPermissionInfo( slaveid.intValue() ) );
            masterTicket.add( slaveticket );
            // Only slaves are tested for a workflow. A master that has one can still be bundled.
            if( slaveticket.getWorkflowID() != null )
            {
                return createIllegalTicketStateError( "actionchecker.cannotBundleWorkflowTicketAsSlave", slaveid );
            }
            if( slaveticket.getValue( Tickets.FIELD_ITIL_ID ) != null )
            {
                // A slave whose ITIL entry is a master type cannot become a bundle slave. An ITIL
                // id that ItilManager does not know does not block the bundle.
                ItilVO itil = ItilManager.getInstance().get( slaveticket.getValue( Tickets.FIELD_ITIL_ID ) );
                if( itil != null && itil.isMasterType() )
                {
                    return createIllegalTicketStateError( "actionchecker.ticketAlreadyItilMaster", slaveid );
                }
            }
        }
        // A behavior value that none of the cases handles adds no rule, and the bundle is allowed
        // once the per-ticket checks have passed.
        BundleBehavior bundleBehavior = BUNDLE_BEHAVIOR_VALUE.get();
        switch( bundleBehavior )
        {
            case sameEmailDomainOnly:
            {
                List<String[]> allEmails = new ArrayList<>();
                // First tests whether every ticket has the same owner as the master. A null owner
                // matches only another null owner, so two tickets without owners count as the same
                // user.
                boolean allSameUser = true;
                GUID initialUserGuid = null;
                boolean alreadySetInitialUserGuid = false;
                for( TicketVO s : masterTicket )
                {
                    GUID o = s.getOwnerID();
                    if( !alreadySetInitialUserGuid )
                    {
                        initialUserGuid = o;
                        alreadySetInitialUserGuid = true;
                    }
                    else if( ( initialUserGuid != null && o == null ) || ( initialUserGuid == null && o != null ) || ( initialUserGuid != null && !initialUserGuid.equals( o ) ) )
                    {
                        allSameUser = false;
                    }
                    // A ticket without an owner contributes the result of converting a null email,
                    // so that entry may hold no addresses.
                    String email = o == null ? null : (String)UserManager.getInstance().getUserAccount( o ).getValue( UsersAndGroups.FIELD_EMAIL );
                    String[] addresses = Mail.convertToAddressArray(email);
                    allEmails.add(addresses);
                }
                // When every owner is identical the domain test is skipped, even if those owners
                // have no email addresses.
                if( allSameUser )
                {
                    // if ticket owner is exactly the same, allow it
                    break;
                }
                // if ticket owner is different, we need to check in the email domain
                String[] masterEmails = allEmails.get( 0 );
                // Looks for one domain from the master owner's addresses that appears in at least
                // one address of every ticket's owner, the master included. The search stops at
                // the first domain that satisfies all owners.
                boolean sameDomainFound = false;
                for( String emailToTry : masterEmails )
                {
                    // The domain part is taken from the last '@' onward, so it keeps the '@'. An
                    // address with two '@' signs is therefore matched on the part after its final
                    // one.
                    String domainPartToTry = emailToTry.substring( emailToTry.lastIndexOf( '@' ) );
                    boolean foundThisDomainInAllUsers = true;
                    for( String[] userEmails : allEmails )
                    {
                        boolean foundForThisUser = false;
                        for( String userEmail : userEmails )
                        {
                            // Because the suffix begins with '@', an address on a subdomain of the
                            // master's domain does not match; only the same host after the '@'
                            // counts.
                            if( userEmail.endsWith( domainPartToTry ) )
                            {
                                foundForThisUser = true;
                                break;
                            }
                        }
                        if( !foundForThisUser )
                        {
                            foundThisDomainInAllUsers = false;
                            break;
                        }
                    }
                    if( foundThisDomainInAllUsers )
                    {
                        sameDomainFound = true;
                        break;
                    }
                }
                // If the master owner has no addresses, the loop above never runs and the bundle
                // is rejected whenever the owners differ.
                if( !sameDomainFound )
                {
                    return createIllegalTicketStateError( "actionchecker.bundleNotSameDomain" );
                }
                break;
            }
            case sameLocationOnly:
            {
                // Every ticket owner's location id must equal the first ticket's. Tickets without
                // an owner count as location null, so a bundle made only of ownerless tickets
                // passes, while mixing one with an owner located at 3 fails.
                Integer loc = null;
                boolean alreadySetInitialLocation = false;
                for( TicketVO s : masterTicket )
                {
                    GUID o = s.getOwnerID();
                    if( !alreadySetInitialLocation )
                    {
                        loc = o == null ? null : (Integer)UserManager.getInstance().getUserAccount( o ).getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
                        alreadySetInitialLocation = true;
                    }
                    else
                    {
                        Integer l = o == null ? null : (Integer)UserManager.getInstance().getUserAccount( o ).getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
                        if( !Objects.equals( loc, l ) )
                        {
                            return createIllegalTicketStateError( "actionchecker.bundleNotSameLocation" );
                        }
                    }
                }
                break;
            }
            case sameOwnerOnly:
            {
                // Every ticket must have exactly the owner of the first ticket, compared with
                // Objects.equals, so null owners match each other.
                GUID owner = null;
                boolean alreadySetInitialOwner = false;
                for( TicketVO s : masterTicket )
                {
                    GUID o = s.getOwnerID();
                    if( !alreadySetInitialOwner )
                    {
                        owner = o;
                        alreadySetInitialOwner = true;
                    }
                    else if( !Objects.equals( owner, o ) )
                    {
                        return createIllegalTicketStateError( "actionchecker.bundleNotSameOwner" );
                    }
                }
                break;
            }
        }
        return null;
    }

    @Override
    public ActionCheckError checkAktionEditReastepText( int reaid )
    {
        // Delegates with a null context, which the two-argument method never reads.
        return checkAktionEditReastepText( reaid, null );
    }

    /**
     * Check editing the text of a reastep. Checks performed outside ticket not supported/allowed.
     *
     * @param reaid reastep id
     * @param context permission info. Argument ignored.
     * @return Error or null
     * @throws IllegalArgumentException if the reaid is invalid.
     */
    public ActionCheckError checkAktionEditReastepText( int reaid, TicketPermissionContext context ) throws IllegalArgumentException
    {
        // The step and its ticket are looked up through the system reader, so their existence does
        // not depend on the user. The user's rights are enforced afterwards by the action check.
        ReaStepVO reaVo = TicketManager.getReaderForSystem().getReaStep( reaid );
        if( reaVo == null )
        {
            throw new IllegalArgumentException( "ReaStep does not exists: " + reaid );
        }
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket( reaVo.getBunID() );
        // Editing a step's text is allowed exactly when action -22 would be allowed on the owning
        // ticket for the current user.
        return checkAction( ActionManager.getInstance().get( -22 ), ticket.getID() );
    }

    @Override
    public ActionCheckError checkAktionUpdateTicketData( int ticketId )
    {
        // With no field map, only the ticket-level tests run; no per-field action is checked.
        return checkAktionUpdateTicketData( ticketId, null );
    }

    @Override
    public ActionCheckError checkAktionUpdateTicketData( int ticketId, MutableTicketData fields )
    {
        // Loads the ticket under the user's context. The TicketVO overload then fetches the
        // context again from the loaded ticket.
        TicketVO ticket = readDAO.getTicket( ticketId, ticketPermissionChecker.getTicketPermissionInfo( ticketId ) );
        return checkAktionUpdateTicketData( ticket, fields );
    }
    @Override
    public ActionCheckError checkAktionUpdateTicketData( TicketVO ticket, MutableTicketData fields )
    {
        int ticketId = ticket.getID();
        // Unlike checkAction, a missing context here is thrown, not returned as an error.
        TicketPermissionContext ticketPermissionInfo = ticketPermissionChecker.getTicketPermissionInfo( ticket );
        if( ticketPermissionInfo == null )
        {
            throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.ticketDoesNotExist", ticketId ) );
        }
        // Only supporters with read-write access or dispatchers may change ticket data, so ticket
        // owners without either permission are refused.
        if( !checkSupporterWriteAccess( ticketPermissionInfo ) && !ticketPermissionInfo.isDispatcher() )
        {
            return createAccessDeniedError( "actionchecker.ticketNoWriteAccess", ticketId );
        }

        // The test uses the account-level isPrivilegedUser, not the role from determineUserRole,
        // to let the privileged user edit closed or deleted tickets.
        if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) && !HDUsersAndGroups.isPrivilegedUser( UserManager.getInstance().getCurrentUserAccountID() ) )
        {
            return createIllegalTicketStateError( "actionchecker.ticketAlreadyClosedOrDeleted", ticketId );
        }
        if( ticket.isSlaveInBundle() )
        {
            return createIllegalTicketStateError( "actionchecker.updateTicketDataNotForSlave", ticketId );
        }

        // After the ticket-level tests pass, a null field map allows the update without any
        // per-field check.
        if( fields == null )
        {
            return null;
        }
        // Each field that may change is tied to the action that governs it, and the first field
        // that fails decides the message. The order of these calls therefore controls what the
        // user sees when several fields are refused.
        ActionCheckError msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_PRIORITY_ID, 3, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_ITIL_ID, -15, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_DEADLINE, -17, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_CATEGORY_ID, -26, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_OWNER_GUID, -10, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_CLASSIFICATION_ID, -28, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_IDENTIFIER, -27, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_SUBJECT, -31, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_TARGET_TIME, -30, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }

        // All seven custom fields are governed by the same action -29, so a refusal for one of
        // them applies to all seven.
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_CUSTOM_1, -29, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_CUSTOM_2, -29, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_CUSTOM_3, -29, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_CUSTOM_4, -29, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_CUSTOM_5, -29, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_CUSTOM_6, -29, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        msg = checkIfFieldIsChangedAndNotAllowed( ticket, fields, Tickets.FIELD_CUSTOM_7, -29, ticketPermissionInfo );
        if( msg != null )
        {
            return msg;
        }
        return null;
    }

    /**
     * Check if given field was changed and it is allowed based on given action check.
     *
     * @param ticket ticket to check.
     * @param fields fields with change data
     * @param fieldToChange field to check
     * @param requiredActionId action needed for change of field
     * @param permissionInfo permission info
     * @return Error or null.
     */
    private ActionCheckError checkIfFieldIsChangedAndNotAllowed( TicketVO ticket, MutableTicketData fields, TicketField<?> fieldToChange, int requiredActionId, TicketPermissionContext permissionInfo )
    {
        // Only the key's presence is tested, not whether the value differs. Sending the current
        // priority unchanged still requires action 3 to pass.
        if( fields.containsKey( fieldToChange ) )
        {
            ActionVO action = ActionManager.getInstance().get( requiredActionId );
            // The check goes through the checker registered with TicketManager rather than through
            // this instance directly, with the caller's ticket and context.
            ActionCheckError msg = TicketManager.getTicketActionChecker().checkAction( action, ticket, permissionInfo );
            if( msg != null )
            {
                // The generic "cannot change" text is placed before the original message, and the
                // original error code is kept, so callers can still tell access problems from
                // state problems.
                return ActionCheckError.createForGivenCode( Tickets.MSG.getMsg( "actionchecker.cannotChangeFieldValue" ) + " " + msg.getErrorMessage(), msg.getErrorCode() );
            }
        }
        return null;
    }

    @Override
    public ActionVO getActionByUniqueID( String uniqueID, int ticketId )
    {
        // Base actions are searched first, so a base action wins over an extension action that has
        // the same unique id.
        List<ActionVO> actions = ActionManager.getInstance().getAll( false );
        for( ActionVO actionVO : actions )
        {
            if( actionVO.getUniqueID().equals( uniqueID ) )
            {
                return actionVO;
            }
        }
        // The ticket is loaded through the system reader only to ask the plugins for their
        // actions. A missing ticket yields null, but only after the base list has been searched.
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketId );
        if( ticket == null )
        {
            return null;
        }
        // Factories are asked in plugin order, and the first match is returned.
        for( TicketActionExtensionFactory ticketActionExtensionFactory : ServerPluginManager.getInstance().get( TicketActionExtensionFactory.class ) )
        {
            List<ActionVO> result = ticketActionExtensionFactory.additionalActionsForTicket( ticket );
            for( ActionVO actionVO : result )
            {
                if( actionVO.getUniqueID().equals( uniqueID ) )
                {
                    return actionVO;
                }
            }
        }
        return null;
    }

    @Override
    public boolean checkCurrentUserHasPermissionToExecuteAction( int actionId )
    {
        // A missing or inactive account is refused before any set lookup takes place.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account != null && account.isActive() )
        {
            // An account of the Administrator type may run every action id, including ids that
            // appear in no allowed-action set.
            if( account.getAccountType() == UserAccountType.Administrator )
            {
                return true;
            }
            // The account's own allowed-action set is checked before any group, and the int id is
            // autoboxed for contains.
            if( ( (Set<Integer>)account.getValue( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS ) ).contains( actionId ) )
            {
                return true;
            }
            // Inactive groups are skipped entirely, so even membership in an inactive admin group
            // grants nothing.
            for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( account.getID() ) )
            {
                HDLogger.debug( "ActionChecker: check group:" + group.getDisplayName() + " " + group.getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS ) );
                if( group.isActive() )
                {
                    // Membership in the active admin group grants every action.
                    if( group.getID().equals( UsersAndGroups.GROUPID_ADMIN ) )
                    {
                        return true;
                    }
                    if( ( (Set<Integer>)group.getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS ) ).contains( actionId ) )
                    {
                        return true;
                    }
                }
            }
            // Returned when neither the account nor any active group grants the id.
            return false;
        }
        HDLogger.debug( "ActionChecker: Account is not active" );
        return false;
    }

    /**
     * @param ticket the ticket
     * @param timeToCompare check against this time stamp
     * @return true if reactivation time is expired
     */
    public static boolean isReactivationTimeExpired( TicketVO ticket, long timeToCompare )
    {
        // The reactivation limit comes from configuration in days. If either the limit or the
        // close date attribute is missing, the period never runs out.
        ConfigValue<Integer> ticket_react_time = new ConfigValue<>( HDConfigKeys.DEFAULT_TICKET_REACTIVATION_TIME );
        Long closeDate = ticket.getAttribute( Tickets.ATTRIBUTE_CLOSE_DATE );
        if( ticket_react_time.get() != null && closeDate != null )
        {
            // The elapsed milliseconds are divided by 86400000, the number of milliseconds in a
            // day, and truncated. With a limit of 7, a ticket closed 7.9 days ago counts as 7 days
            // and is still open for reactivation, while one closed 8 days ago counts as 8 and has
            // run out.
            int days = (int)( ( timeToCompare - closeDate ) / 86400000 );
            if( days > ticket_react_time.get() )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<Integer> getEffectiveAllowedActionsForCurrentUser()
    {
        // The account may be null, and it is passed on unchanged to HDUsersAndGroups.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        return HDUsersAndGroups.getEffectiveAllowedActionsForUser( account );
    }

    public ActionCheckError checkCreateNewTicket(@Nullable ExtensionArguments extensionArgs)
    {
        // Requests that carry email data skip the permission test completely and are always
        // allowed.
        if (extensionArgs != null && extensionArgs.containsExtArg(ExtensionArguments.EXTARG_EMAIL_DATA))
        {
            return null;
        }
        // Creation requires action id 4 in the allowed-action sets of the account or its groups.
        // The role rules of case 4 in checkAction are not applied here.
        if( !checkCurrentUserHasPermissionToExecuteAction( 4 ) )
        {
            return ActionCheckError.createForAccessDenied( Tickets.MSG.getMsg( "actionchecker.createTicketNotAllowed" ) );
        }
        return null;
    }
}
