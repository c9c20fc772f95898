/*
 * Validates a ticket operation before it is carried out and throws an exception when the action's
 * input breaks a rule. validate builds an intermediate ticket from the changed ticket. Unless the
 * action is marked as an implicit automatic action, it first runs general checks for required text
 * and effort. It then checks mandatory supporter fields when mustCheckMandatorySupporterFields
 * allows it, and finally runs checks chosen by the action ID. generateFinalTicketData merges
 * supplied ticket data with the intermediate ticket so the mandatory-field manager sees the final
 * values, and actionRequiresEffort picks which actions fall under the effort rule.
 */
package com.inet.helpdesk.ticketmanager.access;

import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.IllegalArgumentExceptionWithErrorCode;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nullable;

/**
 * Performs basic validation of operations on a {@link TicketVO} via an {@link ActionVO}.
 */
public class TicketActionValidator {

    /**
     * Validates a ticket operation.
     * 
     * @param changedTicket the changed ticket
     * @param action the action which represent the operation
     * @param reaStepData additional feed back date
     * @param text the REA text
     * @param extensionArgs the extension arguments, if any
     * @param ticketPermissionInfo permission information about the ticket
     * @throws IllegalArgumentException if the action can not be performed with the given configuration 
     */
    public static void validate( OperationChangedTicket changedTicket,
                                 final ActionVO action,
                                 MutableReaStepData reaStepData,
                                 @Nullable ReaStepTextVO text,
                                 @Nullable ExtensionArguments extensionArgs,
                                 TicketPermissionContext ticketPermissionInfo )
    {
        // All ticket-level checks below read this ticket built from the changed ticket; for action
        // 5 the initial REA text is taken separately from changedTicket.
        final TicketVO ticket = changedTicket.createIntermediateTicketVO();
        // A missing argument set becomes an empty one, so the containsExtArg and get calls below
        // never run on null. Only a Boolean.TRUE under EXTARG_IMPLICIT_AUTO_ACTION skips the text
        // and effort checks that follow; an absent or false value keeps them.
        if( extensionArgs == null ) {
            extensionArgs = ExtensionArguments.create();
        }
        //default action checks
        if( !Boolean.TRUE.equals( extensionArgs.get( ExtensionArguments.EXTARG_IMPLICIT_AUTO_ACTION ) ) ) {
            // flag 2 of the action's special value: the action requires a REA text
            if( ( action.getSpecial() & 2 ) == 2 ) {
                // Both null and empty text fail; the branches for actions -7 and 7 repeat a text
                // test that applies even to implicit automatic actions.
                if( text == null || text.isEmpty() ) {
                    throw new IllegalArgumentExceptionWithErrorCode( Tickets.MSG.getMsg( "error.actionRequiresText" ), HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID );
                }
            }
            // The effort rule applies only when the server option tested here is set,
            // actionRequiresEffort accepts the action, and the user has supporter or dispatcher
            // access to the ticket; end-user access alone does not trigger it.
            if( ServerOptions.isOptionSet( 8388608 ) && actionRequiresEffort( action ) //
                && ( ticketPermissionInfo.hasSupporterAccessToTicket() ||  ticketPermissionInfo.hasDispatcherAccessToTicket() ) )
            {
                // Only the presence of the processing-time field is tested, not its value.
                if( !reaStepData.containsField( ReaStepVO.FIELD_PROCESSING_TIME ) ) {
                    throw new IllegalArgumentExceptionWithErrorCode( Tickets.MSG.getMsg( "error.effortRequired" ),
                        HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID);
                }
            }
        }
        //check the mandatory supporter values if required
        if(  mustCheckMandatorySupporterFields(ticket, ticketPermissionInfo, action) ) {
            // Supporter mandatory fields are checked against the merged data, so values supplied
            // in EXTARG_TICKET_DATA count even when the intermediate ticket lacks them.
            MutableTicketData data = generateFinalTicketData(ticket, extensionArgs);
            MandatoryFieldsManagerImpl.getInstance().checkMandatorySupporterValues( data );
        }

        
        //action specific checks
        int actionid = action.getId();
        // Action IDs without a case here pass with only the checks above.
        switch( actionid ) {
            case -22: {
                // Action -22 needs EXTARG_CHANGED_REA_STEP holding
                // EditReastepTextActionExtensionData; mustCheckMandatorySupporterFields also
                // returns false for this ID, so the supporter field check is skipped.
                if( !extensionArgs.containsExtArg( ExtensionArguments.EXTARG_CHANGED_REA_STEP ) ) {
                    throw new IllegalArgumentException( "ExtensionArguments.EXTARG_CHANGED_REA_STEP must be set in the ExtensionArguments" );
                }
                Object changeReaStepData = extensionArgs.get( ExtensionArguments.EXTARG_CHANGED_REA_STEP );
                if( !( changeReaStepData instanceof ExtensionArguments.EditReastepTextActionExtensionData ) ) {
                    throw new IllegalArgumentException( "ExtensionArguments.EXTARG_CHANGED_REA_STEP must be of type ExtensionArguments.EditReastepTextActionExtensionData" );
                }
                break;
            }

            case -7: {
                // Action -7 requires text even for implicit automatic actions, since this branch
                // runs regardless of that flag.
                if( text == null || text.isEmpty() ) {
                    throw new IllegalArgumentExceptionWithErrorCode( Tickets.MSG.getMsg( "error.emailRequiresText" ), HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID );
                }
                if( !extensionArgs.containsExtArg( ExtensionArguments.EXTARG_APPLY_ANSWER ) ) {
                    throw new IllegalArgumentException( "ExtensionArguments.EXTARG_APPLY_ANSWER must be set in the ExtensionArguments" );
                }
                Object applyAnswerData = extensionArgs.get( ExtensionArguments.EXTARG_APPLY_ANSWER );
                if( !( applyAnswerData instanceof ExtensionArguments.AdditionalEmailAction ) ) {
                    throw new IllegalArgumentException( "ExtensionArguments.EXTARG_APPLY_ANSWER must be of type ExtensionArguments.AdditionalEmailAction" );
                }
                String receiversTo = reaStepData.get( ReaStepVO.FIELD_EMAIL_AN );
                String receiversCc = reaStepData.get( ReaStepVO.FIELD_EMAIL_CC );
                String receiversBcc = reaStepData.get( ReaStepVO.FIELD_EMAIL_BCC );
                // One non-empty receiver list is enough; e.g. empty To and Cc with Bcc set passes,
                // while all three null or empty fails.
                if( ( receiversTo == null || receiversTo.isEmpty() ) && ( receiversCc == null || receiversCc.isEmpty() )
                    && ( receiversBcc == null || receiversBcc.isEmpty() ) )
                {
                    throw new IllegalArgumentExceptionWithErrorCode( Tickets.MSG.getMsg( "error.emailRequiresReceiver" ), HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID );
                }
                String senderAddress = reaStepData.get( ReaStepVO.FIELD_EMAIL_IN );
                if( senderAddress == null || senderAddress.isEmpty() ) {
                    throw new IllegalArgumentExceptionWithErrorCode( Tickets.MSG.getMsg( "error.emailRequiresSender" ), HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID );
                }
                break;
            }

            case 7: {
                // For action 7 only users with end-user access must give text; other users may act
                // without text unless flag 2 of the action demanded it above.
                if( ticketPermissionInfo.hasEnduserAccessToTicket() && ( text == null || text.isEmpty() ) )
                {
                    throw new IllegalArgumentExceptionWithErrorCode( Tickets.MSG.getMsg( "error.actionRequiresText" ), HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID );
                }
                break;
            }

            case 5: {
                // Dispatcher mandatory values are checked only for single tickets, using the same
                // merged data as the supporter check.
                if( ticket instanceof TicketVOSingle ) {
                    MutableTicketData data = generateFinalTicketData(ticket, extensionArgs);
                    MandatoryFieldsManagerImpl.getInstance().checkMandatoryDispatcherValues(data);
                }

                Long deadline = ticket.getDeadline();
                // The deadline is compared with the current time in milliseconds; a null deadline
                // passes.
                if( deadline != null && deadline < System.currentTimeMillis() ) {
                    throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.deadlineInPast" ) );
                }

                // A ticket that already has a resource skips this block; otherwise the target must
                // come from the extension data, be non-null and name an existing group. Missing or
                // wrongly typed data raises IllegalArgumentException, while a null or unknown
                // target raises IllegalStateException.
                if( ticket.getResourceID() == null ) {
                    if( !extensionArgs.containsExtArg( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA ) ) {
                        throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.noResourceSpecified" ) );
                    }
                    final Object resourceActionData = extensionArgs.get( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA );
                    if( !( resourceActionData instanceof ExtensionArguments.ResourceActionExtensionData ) ) {
                        throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.noResourceSpecified" ) );
                    }
                    ExtensionArguments.ResourceActionExtensionData autorizeExtensionData =
                        (ExtensionArguments.ResourceActionExtensionData)resourceActionData;
                    GUID targetResID = autorizeExtensionData.getTargetResID();
                    if( targetResID == null ) {
                        throw new IllegalStateException( Tickets.MSG.getMsg( "error.noResourceSpecified" ) );
                    }
                    if( UserGroupManager.getInstance().getGroup( targetResID ) == null ) {
                        throw new IllegalStateException( String.format( "Resource with ID \"%s\" does not exist.", targetResID ) );
                    }
                }

                String subject = ticket.getSubject();
                ReaStepTextVO initReaStepText = changedTicket.createIntermediateInitialReaStepTextVO();

                // The ticket fails only when both subject and initial text are null or empty;
                // either one alone is enough.
                if( ( subject == null || subject.isEmpty() ) &&
                    ( initReaStepText == null || initReaStepText.isEmpty() ) )
                {
                    throw new IllegalArgumentExceptionWithErrorCode( Tickets.MSG.getMsg( "error.missingSubjectOrTicketText" ), HelpDeskErrorCodes.TICKET_FIELD_VALUE_NOT_VALID );
                }
                ExtensionArguments.DispatchNow dn = extensionArgs.get( ExtensionArguments.EXTARG_DISPATCH_NOW );
                // A null or any other DispatchNow value passes; ALWAYS is accepted only from a
                // dispatcher.
                if( dn == ExtensionArguments.DispatchNow.ALWAYS && !ticketPermissionInfo.isDispatcher() ) {
                    throw new IllegalArgumentException("Can only specify DispatchNow.ALWAYS for an inquiry if the user is dispatcher!");
                }
                break;
            }

            // Actions 6 and 8 share these checks: resource extension data is required, the ticket
            // must not be closed or deleted, and the target resource must exist and differ from
            // the ticket's current one.
            case 6:
            case 8: {
                if( !extensionArgs.containsExtArg( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA ) ) {
                    throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.noResourceSpecified" ) );
                }
                Object autorizeData = extensionArgs.get( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA );
                if( !( autorizeData instanceof ExtensionArguments.ResourceActionExtensionData ) ) {
                    throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.noResourceSpecified" ) );
                }
                final ExtensionArguments.ResourceActionExtensionData escalateExtensionData =
                    (ExtensionArguments.ResourceActionExtensionData)autorizeData;
                if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) ) {
                    throw new IllegalStateException( Tickets.MSG.getMsg( "error.noActionInState", action.getDisplayValue(),
                        ticket.getStatusID() ) );
                }
                GUID targetResID = escalateExtensionData.getTargetResID();
                UserGroupInfo targetResource =
                    UserGroupManager.getInstance().getGroup( targetResID );
                if( targetResource == null ) {
                    throw new IllegalStateException( Tickets.MSG.getMsg( "error.resourceNotExists", targetResID ) );
                }
                // Example: a ticket already on resource R with target R fails, and the message
                // names the resource's display name.
                if( targetResID.equals( ticket.getResourceID() ) ) {
                    throw new IllegalArgumentException(
                        Tickets.MSG.getMsg( "error.resourceAlreadySpecified", targetResource.getDisplayName() ) );
                }
                break;
            }
        }
    }

    /**
     * Generates a {@link MutableTicketData} based given ticket data and the TicketDate in {@link ExtensionArguments#EXTARG_TICKET_DATA}.
     * Used to check supporter and dispatcher mandatory values.
     *
     * @param ticket the ticket
     * @param extensionArgs the arguments
     * @return the {@link MutableTicketData}
     */
    private static MutableTicketData generateFinalTicketData( TicketVO ticket, ExtensionArguments extensionArgs )
    {
        // Starts from the copy() result of the supplied EXTARG_TICKET_DATA when present, otherwise
        // from empty data; the null test on extensionArgs has no effect here, because validate
        // replaces null with an empty set.
        final MutableTicketData data;
        if( extensionArgs != null && extensionArgs.containsExtArg( ExtensionArguments.EXTARG_TICKET_DATA ) ) {
            data = extensionArgs.get( ExtensionArguments.EXTARG_TICKET_DATA ).copy();

        } else {
            data = new MutableTicketData();
        }

        // Ticket fields fill only keys the data lacks, so supplied values win; e.g. a supplied
        // subject "A" with ticket subject "B" keeps "A", and a field present only on the ticket is
        // added.
        ticket.getIncludedFields().stream().forEach(f -> {
          if( !data.containsKey( f ) ) {
              data.put(f, ticket.getValue(f));
          }
        });

        return data;
    }

    /**
     * Checks if mandatory fields must be checked, by the status changes and the current supporter.
     *
     * @param ticket the ticket
     * @param action the performed action
     * @param ticketPermissionInfo the permission information
     * @return <code>true</code>, when the check is needed, otherwise <code>false</code>
     */
    public static boolean mustCheckMandatorySupporterFields( TicketVO ticket,
                                               TicketPermissionContext ticketPermissionInfo,
                                               ActionVO action)
    {
        // The target status is the action's status when it is zero or more, else the ticket's
        // current one; e.g. an action with status -1 on a ticket in status 3 is judged by status
        // 3.
        int status = action.getStatusID()>=0 ? action.getStatusID() : ticket.getStatusID();
        //Deleted tickets need no data changes
        if( Status.isDeletedStatus( status ) ) {
            // A move into a deleted status never needs mandatory fields.
            return false;
        }

        // Actions -22 and -33 are exempt regardless of ticket or user.
        if( action.getId() == -22 ) {
            return false;
        }

        if( action.getId() == -33 ) {
            return false;
        }


        //is the acting user a supporter of this ticket
        if( ticketPermissionInfo.hasSupporterAccessToTicket() == false ) {
            // From here every test must pass for a check: supporter access, an open and dispatched
            // ticket, a single ticket, and a current user who is not privileged.
            return false;
        }

        //only open and dispatched tickets need to be checked
        if( ticket.isOpenAndDispatched() == false ) {
            return false;
        }

        //only single tickets are checked
        if( ticket instanceof TicketVOSingle == false ) {
            return false;
        }

        //privileged users are not checked
        if( HDUsersAndGroups.isPrivilegedUser( UserManager.getInstance().getCurrentUserAccountID() ) ) {
            // The privilege test uses the current user's account ID, not any user stored on the
            // ticket.
            return false;
        }

        return true;
    }

    /**
     * Checks if an action requires effort information when the server option for required effort is enabled.
     *
     * @param action the action
     * @return <code>true</code>, when the action require effort information
     */
    private static boolean actionRequiresEffort( ActionVO action )
    {
        // The listed IDs never require effort; any other action requires it unless it is internal,
        // e.g. a non-internal action 5 requires effort while an internal one does not.
        switch( action.getId() ) {
            case -12:
            case -3:
            case -2:
            case 7:
            case 8:
            case 10:
                return false;
            default:
                return !action.isInternal();
        }
    }
}
