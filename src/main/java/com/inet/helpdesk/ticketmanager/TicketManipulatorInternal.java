package com.inet.helpdesk.ticketmanager;

import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.error.BaseErrorCode;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector.MailNotification;
import com.inet.helpdesk.core.error.HDErrors;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.IllegalStateExceptionWithErrorCode;
import com.inet.helpdesk.core.mail.extension.SendMailExtension;
import com.inet.helpdesk.core.mail.extension.SendMailExtension.AttachmentInfo;
import com.inet.helpdesk.core.mail.extension.SendMailExtensionContext;
import com.inet.helpdesk.core.model.ticket.BillingInformation;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments.AdditionalEmailAction;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments.DispatchNow;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.EmailReceivedArgument;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory.ActionTransformation;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext.SupporterPermission;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationAfterWriteAction;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.data.ServerDataConnectorImpl;
import com.inet.helpdesk.i18n.LocalizationImpl;
import com.inet.helpdesk.mail.reader.TMReceivedMailDataArgument;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.ticketmanager.access.TicketActionCheckerImpl;
import com.inet.helpdesk.ticketmanager.access.TicketActionValidator;
import com.inet.helpdesk.ticketmanager.adapt.OldApiAdapter;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOCacheCleaner;
import com.inet.helpdesk.ticketmanager.dao.TicketWriteDAO;
import com.inet.helpdesk.ticketmanager.extensions.CreateTicketFromMailExtension;
import com.inet.helpdesk.ticketmanager.extensions.UnbundleTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.TicketPreconditionChecks;
import com.inet.helpdesk.ticketmanager.search.TicketSearchDataCache;
import com.inet.helpdesk.ticketmanager.trigger.StatusAndItilChangeTrigger;
import com.inet.helpdesk.ticketmanager.trigger.TicketCreationJavaScriptTrigger;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.Closeable;
import java.io.IOException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.ServerUtilities;
import srv.controller.ticket.timeline.ResourceTimelineManager;
import srv.mail.AutoMailSender;
import srv.mail.Mail;

/**
 * This class is responsible for modifying ticket data and for executing several {@link ActionVO}s on given tickets.
 *
 */
public class TicketManipulatorInternal
{

    private final TicketReadDAO readDAO;

    private final TicketSubOperations operations;

    private TicketPermissionChecker permissionChecker;

    private TicketActionCheckerImpl actionChecker;

    /**
     * Creates a new instance.
     *
     * @param readDAO the readDAO of this manipulator instance
     * @param actionChecker the action checker of this manipulator instance
     * @param ticketPermissionChecker the permission checker of this manipulator instance
     * @param writeDAO the write DAO of this manipulator instance
     * @param reader a ticket reader instance
     * @param searchDataCache the cache that is responsible for caching ticket data for full-text search
     */
    public TicketManipulatorInternal( TicketReadDAO readDAO, TicketWriteDAO writeDAO, TicketReaderImpl reader,
                                      TicketSearchDataCache searchDataCache,
                                      TicketActionCheckerImpl actionChecker,
                                      TicketPermissionChecker ticketPermissionChecker )
    {
        if( readDAO == null ) {
            throw new IllegalArgumentException( "readDAO must not be null" );
        }
        if( actionChecker == null ) {
            throw new IllegalArgumentException( "actionChecker must not be null" );
        }
        if( ticketPermissionChecker == null ) {
            throw new IllegalArgumentException( "ticketPermissionChecker must not be null" );
        }
        if( writeDAO == null ) {
            throw new IllegalArgumentException( "writeDAO must not be null" );
        }
        if( reader == null ) {
            throw new IllegalArgumentException( "reader must not be null" );
        }
        if( searchDataCache == null ) {
            throw new IllegalArgumentException( "searchDataCache must not be null" );
        }
        this.operations = new TicketInnerOperationsImpl( writeDAO, reader, searchDataCache );
        this.readDAO = readDAO;
        this.actionChecker = actionChecker;
        this.permissionChecker = ticketPermissionChecker;
    }

    /**
     * Persists a new ticket with the specified ticket data, and the specified text.
     *
     * The new ticket starts with status 0. Depending on the optional argument {@link ExtensionArguments#EXTARG_DISPATCH_NOW}
     * and the available resource the ticket is dispatched right away.
     *
     * @param userIsDispatcher true if operation is initialized by dispatcher with dispatcher permissions
     * @param emailEingang the e-mail address from which the ticket was received
     * @param newTicketData values of the created ticket
     * @param ticketText text contains and describes the problem and will be converted into the first processing step
     *            during the creation of the ticket
     * @param extensionArgs extension information not directly related to the reaStep but required by extensions, can be null
     * @param model the model to use to create new and change existing tickets
     * @return the changed ticket object
     */
    public OperationChangedTicket createTicket( boolean userIsDispatcher, @Nullable String emailEingang,
                                                MutableTicketData newTicketData, ReaStepTextVO ticketText,
                                                @Nullable ExtensionArguments extensionArgs, TicketOperationModel model )
    {
        // Works on a copy so that defaults and trigger changes never write back into the caller's
        // newTicketData. The original is still passed to the create extensions below.
        MutableTicketData ticketData = newTicketData.copy();

        if( extensionArgs == null ) {
            extensionArgs = ExtensionArguments.create();
        }

        UserAccount currentUser = getCurrentUserAccountOrThrowISE();

        UserAccount ticketOwner = createTicket_determineTicketOwner( userIsDispatcher, ticketData, currentUser );

        // set default values, check values, validate possible dispatching resource:
        boolean shouldDispatch = createTicket_setDefaultValues( ticketText, ticketData, ticketOwner, userIsDispatcher,
                                                                extensionArgs.get( ExtensionArguments.EXTARG_DISPATCH_NOW ) );

        // run js trigger
        shouldDispatch = createTicket_runJavaScriptTrigger( shouldDispatch, ticketText, extensionArgs, ticketData, ticketOwner );

        // The input checks run after the defaults and the JavaScript trigger. A subject or
        // resource filled in by either of them therefore satisfies the required-field checks.
        createTicket_checkInputValues( userIsDispatcher, shouldDispatch, ticketData, ticketText, extensionArgs );

        long timestamp = System.currentTimeMillis();

        // A new ticket always starts with status 0. Dispatching, if any, happens afterwards
        // through action 5.
        MutableTicketAttributes ticketAttributes = createTicket_createAttributes( userIsDispatcher, emailEingang, currentUser, 0, timestamp );

        // create new ticket
        OperationChangedTicket newTicket = model.createNewTicket( ticketData, ticketAttributes );

        // add first reastep
        OperationNewReaStep inquiryStep = createTicket_addInquiryStep( ticketText, currentUser, timestamp, newTicket );

        // The authorize step is added after the inquiry step, so the inquiry stays the first
        // reastep and its ID is recorded as ATTRIBUTE_INITIAL_REA_STEP_ID.
        if( shouldDispatch )
        {
            // ticket will be authorized and escalated to resource
            createTicket_authorize( timestamp, newTicket, ExtensionArguments.generateForSubOperation( extensionArgs ),
                                    extensionArgs.get( ExtensionArguments.EXTARG_DISPATCH_NOW ) );
        }

        // Create extensions run only after the inquiry and optional dispatch steps exist. They
        // receive the caller's unmodified data, not the data with defaults applied.
        createTicket_createExtensionAndRunBeforeCreate( extensionArgs, newTicket, inquiryStep, newTicketData );

        // The inquiry mail (action 4) is queued only when the ticket is not dispatched. A
        // dispatched ticket gets its mails from the action 5 path instead.
        if( !shouldDispatch )
        {
            // Neues Ticket Inquiry-Mail an Kunden senden
            sendAutoMailsIfNeededAfterTicketStatusChange( newTicket, currentUser, extensionArgs, 4, false, false );
        }

        return newTicket;
    }

    @Nullable
    private UserAccount createTicket_determineTicketOwner( boolean userIsDispatcher, MutableTicketData ticketData, UserAccount currentUser )
    {
        GUID ownerID = ticketData.get( Tickets.FIELD_OWNER_GUID );
        // An end user, meaning neither a dispatcher nor a supporter, may only create tickets owned
        // by themselves. A missing owner defaults to the current user.
        if( !userIsDispatcher && !HDUsersAndGroups.isSupporter( currentUser ) )
        {
            // end user version: set the end user himself as owner or ensure that given owner equals the user
            if( ownerID == null )
            {
                ticketData.put( Tickets.FIELD_OWNER_GUID, currentUser.getID() );
                return currentUser;
            }
            else if( !currentUser.getID().equals( ownerID ) )
            {
                HDLogger.error( "only current user may be set as ticket owner, in case of enduser context" );
                throw new IllegalArgumentException( "only current user may be set as ticket owner, in case of enduser context" );
            }
        }

        // dispatcher and supporter contexts: look up the given owner
        if( ownerID == null )
        {
            // Writes an explicit null so that the owner key is present with no value. The later
            // required-field check uses hasValue and still sees it as missing.
            ticketData.put( Tickets.FIELD_OWNER_GUID, null );
            return null;
        }
        // Returns null when the owner ID does not resolve to an account. The callers then treat
        // the ticket as having no owner.
        UserAccount ticketOwner = UserManager.getInstance().getUserAccount( ownerID );
        return ticketOwner;
    }

    private void createTicket_createExtensionAndRunBeforeCreate( @Nonnull ExtensionArguments extensionArgs,
            OperationChangedTicket ticket, OperationNewReaStep anfrageStep, MutableTicketData ticketFields )
    {
        List<CreateTicketExtensionFactory> extensionFactories = ServerPluginManager.getInstance().get( CreateTicketExtensionFactory.class );
        // Extensions run in ascending execution priority. Factories that return null for this
        // ticket are skipped.
        extensionFactories.stream()
                .sorted( ( f1, f2 ) -> Integer.compare( f1.getExecutionPriority(), f2.getExecutionPriority() ) )
                .map( f -> f.createIfApplicable( ticket, extensionArgs, ticketFields ) )
                .filter( Objects::nonNull )
                .forEach( ext -> ext.beforeCreate( ticket, anfrageStep, this.operations ) );
    }

    private void createTicket_authorize( long timestamp, OperationChangedTicket newTicket,
                                         ExtensionArguments extArgs, @Nullable DispatchNow dispatchNow )
    {
        MutableReaStepData authStepData = new MutableReaStepData();
        authStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( timestamp ) );
        // With ALWAYS, the caller's own permission for action 5 was already checked in
        // createTicket_setDefaultValues, so the action runs as the current user. In every other
        // dispatch case, action 5 runs under the privileged scope.
        if( dispatchNow != DispatchNow.ALWAYS )
        {
            try( UserAccountScope priv = UserAccountScope.createPrivileged() )
            {
                this.operations.applyAction( newTicket, authStepData, ReaStepTextVO.empty(),
                                             ActionManager.getInstance().get( 5 ), extArgs );
            }
        }
        else
        {
            this.operations.applyAction( newTicket, authStepData, ReaStepTextVO.empty(),
                                         ActionManager.getInstance().get( 5 ), extArgs );
        }
    }

    private OperationNewReaStep createTicket_addInquiryStep( ReaStepTextVO ticketText, UserAccount currentUser, long timestamp,
                                                             OperationChangedTicket newTicket )
    {
        // finally: create reastep instance and add it to ticket:
        MutableReaStepAttributes inquiryStepAttributes = new MutableReaStepAttributes();

        // set action to inquiry
        inquiryStepAttributes.put( ReaStepVO.ATTRIBUTE_ACTION_ID, 4 );
        MutableReaStepData inquiryStepData = new MutableReaStepData();
        inquiryStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( timestamp ) );

        MutableReaStepText stepText = compactTextIfHtml( ticketText );

        OperationNewReaStep inquiryStep = newTicket.addReaStep( inquiryStepAttributes, inquiryStepData, stepText );

        // The inquiry step's ID is stored on the ticket as its initial reastep.
        newTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID, inquiryStep.getReaStepId() );
        return inquiryStep;
    }

    private MutableTicketAttributes createTicket_createAttributes( boolean userIsDispatcher, String emailEingang, UserAccount currentUser,
                                                                   int status, long timestamp )
    {
        MutableTicketAttributes ticketAttributes = new MutableTicketAttributes();

        ticketAttributes.put( Tickets.ATTRIBUTE_STATUS_ID, status );
        ticketAttributes.put( Tickets.ATTRIBUTE_EMAIL_EINGANG, emailEingang );
        ticketAttributes.put( Tickets.ATTRIBUTE_INQUIRY_DATE, timestamp );
        ticketAttributes.put( Tickets.ATTRIBUTE_LAST_EDITOR_GUID, userIsDispatcher ? currentUser.getID() : null );
        ticketAttributes.put( Tickets.ATTRIBUTE_LAST_CHANGED, timestamp );
        return ticketAttributes;
    }

    private boolean createTicket_runJavaScriptTrigger( boolean shouldDispatch, ReaStepTextVO ticketText, ExtensionArguments extensionArgs,
                                                       MutableTicketData ticketData, @Nullable UserAccount ticketOwner )
    {
        Boolean execJavaScriptTrigger = extensionArgs.get( ExtensionArguments.EXTARG_NEW_USER_TICKET_JS_TRIGGER );
        // The trigger runs only when the caller asked for it and a trigger is configured. Its
        // return value replaces the dispatch decision made from the defaults.
        if( Boolean.TRUE.equals( execJavaScriptTrigger ) && TicketCreationJavaScriptTrigger.isConfigured() )
        {
            try
            {
                ConnectionFactory conFactory = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
                shouldDispatch = new TicketCreationJavaScriptTrigger( conFactory ).apply( ticketOwner, ticketData, ticketText.getText() );
                // The subject is worked out again after the trigger, because the trigger may have
                // cleared or changed it.
                String subject = createSubjectIfMissing( ticketData.get( Tickets.FIELD_SUBJECT ), ticketText.getText(),
                                                         ticketText.hasHtmlContent() );
                ticketData.put( Tickets.FIELD_SUBJECT, subject );
            }
            catch( ServerDataException ex )
            {
                throw PersistenceException.createWithCode( ex,
                                                           HelpDeskErrorCodes.SQL_EXECUTION_ERROR );
            }
        }
        return shouldDispatch;
    }

    private void createTicket_checkInputValues( boolean userIsDispatcher, boolean shouldDispatch, MutableTicketData ticketData, ReaStepTextVO ticketText, ExtensionArguments extensionArgs )
    {

        boolean isFromEmail = extensionArgs.get( ExtensionArguments.EXTARG_EMAIL_DATA ) != null;
        boolean isNoSupporter = !HDUsersAndGroups.isSupporter( getCurrentUserAccountOrThrowISE() );

        // Es muß einen Text oder einen Subject geben, wenn das Ticket nicht vom Dispatcher erstellt wird
        if( !userIsDispatcher && (ticketText == null || ticketText.isEmpty()) &&
            StringFunctions.isEmpty( ticketData.get( Tickets.FIELD_SUBJECT ) ) &&
            (isNoSupporter || (!isNoSupporter && shouldDispatch)) )
        {

            throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.missingSubjectOrTicketText" ) );
        }

        List<TicketField<?>> requiredFields = new ArrayList<>();

        // Tickets created from e-mail skip the mandatory-field checks. A resource is still
        // required when dispatching.
        if( !isFromEmail )
        {
            if( !userIsDispatcher && isNoSupporter )
            {

                // Pflichtfelder bei Endusern prüfen
                MandatoryFieldsManagerImpl.getInstance().checkMandatoryUserValues( ticketData );

                requiredFields.add( Tickets.FIELD_OWNER_GUID );

            }
            else if( !HDUsersAndGroups.isPrivilegedUser( getCurrentUserAccountOrThrowISE().getID() ) &&
                     shouldDispatch &&
                     (userIsDispatcher || !isNoSupporter) )
            {

                // check mandatory values for dispatcher:
                MandatoryFieldsManagerImpl.getInstance().checkMandatoryDispatcherValues( ticketData );
            }
        }

        if( shouldDispatch ) {

            // if dispatching is demanded resource is mandatory:
            requiredFields.add( Tickets.FIELD_RESOURCE_GUID );
        }
        HDLogger.debug( "MANIPULATOR TICKET OWNER: " + ticketData.get( Tickets.FIELD_OWNER_GUID ) );
        for(TicketField<?> ticketField : requiredFields) {

            if(!ticketData.hasValue( ticketField ) ) {

                throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.missingFieldValue",
                                                                        Tickets.getFieldDisplayName( ticketField.getKey() ) ) );
            }
        }
    }

    private boolean createTicket_setDefaultValues( ReaStepTextVO ticketText, MutableTicketData ticketData, @Nullable UserAccount ticketOwner,
                                                   boolean userisDispatcher, DispatchNow dispatchNow )
    {

        // Default Priorität setzen
        if( !ticketData.containsKey( Tickets.FIELD_PRIORITY_ID ) )
        {
            // Uses the owner-specific default priority when there is an owner, and the global
            // default otherwise. No default at all is treated as a corrupted setting.
            Integer defaultPrio = ticketOwner == null ? DefaultValueManagerImpl.getInstance().getPriorityDefault() : DefaultValueManagerImpl
                    .getInstance()
                    .getDefaultPriorityID( ticketOwner );
            if( defaultPrio == null )
            {
                throw new IllegalStateExceptionWithErrorCode( Tickets.MSG.getMsg( "error.noDefaultPrioSet" ),
                                                              HelpDeskErrorCodes.TICKET_OPERATION_NOT_POSSIBLE_CORRUPTED_SETTING );
            }
            ticketData.put( Tickets.FIELD_PRIORITY_ID, defaultPrio );
        }

        // Default ITIL
        if( !ticketData.containsKey( Tickets.FIELD_ITIL_ID ) )
        {
            Integer defaultItil = Tickets.FIELD_ITIL_ID.getDefaultValue();
            ticketData.put( Tickets.FIELD_ITIL_ID, defaultItil );
        }

        // Default Identifier setzen (Zuordnungs-ID)
        if( !userisDispatcher && ticketOwner != null && !HDUsersAndGroups.isSupporter( getCurrentUserAccountOrThrowISE() ) &&
            !ticketData.containsKey( Tickets.FIELD_IDENTIFIER ) &&
            DefaultValueManagerImpl.getInstance().getFieldForIdentifierValue() != null )
        {
            String identifier = (String)ticketOwner.getValue( DefaultValueManagerImpl.getInstance().getFieldForIdentifierValue() );
            if( identifier != null && identifier.length() > 0 )
            {
                ticketData.put( Tickets.FIELD_IDENTIFIER, identifier );
            }
        }

        String subject = createSubjectIfMissing( ticketData.get( Tickets.FIELD_SUBJECT ), ticketText.getText(), ticketText.hasHtmlContent() );
        ticketData.put( Tickets.FIELD_SUBJECT, subject );

        // Resource aus Kategorie beziehen, wenn keine Ressource eingegeben
        if( !ticketData.hasValue( Tickets.FIELD_RESOURCE_GUID ) )
        {
            Integer categoryID = ticketData.get( Tickets.FIELD_CATEGORY_ID );
            if( categoryID != null )
            {
                // Walks up the category tree until a category has an active resource. The walk
                // stops at a null or non-positive ID, or at a category that cannot be found. A
                // cycle in the parent IDs would loop forever, because there is no visited set.
                while( categoryID != null && categoryID > 0 )
                {
                    CategoryVO category = CategoryManager.getInstance().get( categoryID );
                    if( category != null && category.getResourceID() > 0 )
                    {
                        UserGroupInfo resourceGroup = HDUsersAndGroups.getResource( category.getResourceID() );
                        // An inactive resource is skipped, not used, and the search continues with
                        // the parent category.
                        if( resourceGroup.isActive() )
                        {
                            ticketData.put( Tickets.FIELD_RESOURCE_GUID, resourceGroup.getID() );
                            break;
                        }
                    }
                    // Kategorie nicht gefunden: abbrechen
                    if( category == null )
                        break;

                    // Hat die Kategorie keine Ressource oder ist diese nicht aktiv, dann Eltern-Kategorie nehmen.
                    categoryID = category.getParentCategoryID();
                }
            }
        }

        // Ressource aus Nutzergruppe beziehen, wenn keine eingegeben
        if( !ticketData.hasValue( Tickets.FIELD_RESOURCE_GUID ) && ticketOwner != null )
        {
            // This is only reached when neither the given data nor the category chain produced a
            // resource. The owner's user group default resource is the last fallback.
            Integer bgrObj = (Integer)ticketOwner.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
            UserGroupVO usergroup = UserGroupVOManager.getInstance().get( bgrObj );
            if( usergroup != null && usergroup.getDefaultAuthorisationResource() > 0 )
            {
                UserGroupInfo resourceGroup = HDUsersAndGroups.getResource( usergroup.getDefaultAuthorisationResource() );
                if( resourceGroup.isActive() )
                {
                    ticketData.put( Tickets.FIELD_RESOURCE_GUID, resourceGroup.getID() );
                }
            }
        }
        // abort if trying to dispatch, but current user does not have permission
        if( !this.actionChecker.checkCurrentUserHasPermissionToExecuteAction( 5 ) && dispatchNow == DispatchNow.ALWAYS ) {
            throw new AccessDeniedException( Tickets.MSG.getMsg("actionchecker.userHasNoPermissionForAction",
                    getAction( 5 ).getDisplayValue() ),
                    BaseErrorCode.AccessDeniedOrFileNotExists );
        }

        boolean shouldDispatch = false;

        boolean haveResource = ticketData.hasValue( Tickets.FIELD_RESOURCE_GUID );
        if( dispatchNow == DispatchNow.ALWAYS ) {

            shouldDispatch = true;
        } else if( dispatchNow == DispatchNow.NOT ) {

            shouldDispatch = false;
        } else if( dispatchNow == DispatchNow.IF_RESOURCE_AVAILABLE ) {

            // dispatch only if a resource is available
            shouldDispatch = haveResource;
        } else {

            // dispatching was not specified:
            if( userisDispatcher ) {

                shouldDispatch = false;
            } else if( HDUsersAndGroups.isSupporter( getCurrentUserAccountOrThrowISE() ) ) {

                // A supporter with no explicit dispatch request dispatches only when a resource is
                // present and they may execute action 5. A dispatcher never auto-dispatches, and
                // an end user dispatches whenever a resource was found.
                shouldDispatch = haveResource && this.actionChecker.checkCurrentUserHasPermissionToExecuteAction( 5 );
            } else {

                shouldDispatch = haveResource;
            }
        }

        // fällige Zeit errechnen, wenn nicht gesetzt

        if( !ticketData.containsKey( Tickets.FIELD_DEADLINE ) && ticketData.containsKey( Tickets.FIELD_RESOURCE_GUID ) )
        {
            GUID resUUID = ticketData.get( Tickets.FIELD_RESOURCE_GUID );

            if(resUUID != null) {

                UserGroupInfo res = UserGroupManager.getInstance().getGroup(resUUID);
                if(res == null) {

                    HDLogger.error(new IllegalArgumentException("User Group representing resource with ID =\"" + resUUID + "\" could not " +
                            "be found."));
                } else {

                    // The cast assumes RES_FIELD_ID holds a non-null integer. A null value would
                    // throw a NullPointerException during unboxing.
                    int resIntID = (int) res.getValue(HDUsersAndGroups.RES_FIELD_ID);
                    ResourceTimelineManager rtm = ResourceTimelineManager.getInstance();

                    // calculate the deadline from the timeline of the resource
                    Date deadline = rtm.calcDeadline(resIntID, ticketData.get(Tickets.FIELD_PRIORITY_ID));
                    if(deadline != null) {

                        ticketData.put(Tickets.FIELD_DEADLINE, deadline.getTime());
                    }
                }
            }
        }
        return shouldDispatch;
    }

    /**
     * Creates a subject from the inquiry text if the given subject is missing.
     *
     * @param subject existing subject of the ticket
     * @param inquiryText inquiry text to pull information for new subject
     * @param htmlContent true if the inquiry text is HTML
     * @return the given or created subject, never null
     */
    @Nonnull
    static String createSubjectIfMissing( String subject, String inquiryText, boolean htmlContent )
    {
        if( (subject == null || subject.isEmpty()) )
        {
            //wenn das Ticket kein Subject hat, holen wir es uns aus dem Ticket-Text. Suche nach ersten Punkt, notiere Fundstelle.
            if( inquiryText != null && inquiryText.length() > 0 )
            {
                String plainText = htmlContent ? HtmlConverter.html2text( inquiryText ) : inquiryText;

                int pointIndex = plainText.indexOf( '.' );
                int breakIndex = plainText.indexOf( '\n' );

                // A period or line break counts only at index 5 or later. For example, "Hi.
                // Printer broken" has its period at index 2, so it falls through to the line-break
                // rule or the whole text.
                if( pointIndex >= 5 )
                {
                    //Punkt gefunden? Dann wird der Text bis zum Punkt (exklusive) in das Subject geschrieben.
                    subject = plainText.substring( 0, pointIndex );
                }
                else if( breakIndex >= 5 )
                {
                    //Punkt nicht gefunden, aber linebreak? Dann wird der Text bis zum linebreak (exklusive) in das Subject geschrieben.
                    subject = plainText.substring( 0, breakIndex );
                }
                else
                {
                    //falls weder punkt noch linebreak gefunden wird, dann wird einfach der volle Text in das Subject geschrieben

                    if( plainText.length() > 255 )
                    {
                        // The 255-character cut only applies in the fallback branch. Every branch
                        // is cut to 50 characters below anyway.
                        plainText = plainText.substring( 0, 255 );
                    }
                    subject = plainText;
                }

                //linebreaks aus dem subject entfernen (falls diese IN den text geschrieben werden)
                subject = subject.replace( "\r", "" );
                subject = subject.replace( "\n", " " );
                subject = subject.replace( "\t", " " );

                //subject auf 50 Zeichen begrenzen, wenn zu lang
                subject = subject.substring( 0, Math.min( 50, subject.length() ) );
            }
        }
        // Never returns null. Missing text and a missing subject give an empty string.
        return subject != null ? subject : "";
    }

    /**
     * When a ticket status changed as part of an action, the automatic mails must be sent according to the
     * new ticket status (action).
     *
     * The mail type is determined by {@link AutoMailSender} with respect to the notification setting
     * {@link ExtensionArguments#EXTARG_AUTO_MAIL} or the server wide settings. The mails are sent after the ticket was written.
     *
     * @param ticket the ticket that was changed
     * @param lastEditor the editor of the ticket, can be null
     * @param extensionArgs the arguments of the operation
     * @param actionID the ID of the action that was applied on the ticket
     * @param actionIsOpenToCloseTransition true if the action closes an open ticket
     * @param actionResultsInClosedTicket true if the ticket is closed after the action
     */
    private void sendAutoMailsIfNeededAfterTicketStatusChange( OperationChangedTicket ticket, @Nullable UserAccount lastEditor,
                                                               ExtensionArguments extensionArgs, int actionID, boolean actionIsOpenToCloseTransition,
                                                               boolean actionResultsInClosedTicket )
    {
        MailNotification mailNotification = getAutoMailSettings( extensionArgs );
        String producerEmail = AutoMailSender.getEmailFrom( lastEditor );
        int mailType;
        // A workflow sub-ticket that gets closed sends no automatic mail, whatever the action.
        // This check comes first, so it also overrides the -5 branch below.
        boolean isWorkflowSubTicketBeingClosed = actionResultsInClosedTicket && !ticket.isNew() && ticket.getOldTicket().get().isSubTicketInWorkflow();
        if( isWorkflowSubTicketBeingClosed )
        {
            // Mail type 0 is used here as "no mail". sendForSlaveTicketsIfNeeded only acts on
            // types 4 and 16.
            mailType = 0;
        }
        else if( -5 == actionID )
        {
            TicketVO ticketData = ticket.getOldTicket().orElse( null );
            if( ticketData != null && !ticketData.isSlaveInBundle() )
            {
                // For action -5, mail type 8 is sent only when the ticket was not a bundle slave.
                // A new ticket has no old ticket, so it also falls through to 0.
                mailType = 8;
            }
            else
            {
                mailType = 0;
            }
        }
        else
        {
            mailType = AutoMailSender.getMailType( mailNotification, actionID, actionIsOpenToCloseTransition, actionResultsInClosedTicket );
        }

        // Mails are queued as an after-write operation, so they are sent only once the ticket has
        // been written. The lambda captures mailType and producerEmail as they are now, not as
        // they are at send time.
        ticket.getAfterWriteOperations()
              .add( () -> {
                  AutoMailSender.sendAutoMailAndNotifyResourceIfNeeded( ticket.getTicketId(), mailType, lastEditor );
                  sendForSlaveTicketsIfNeeded( ticket.getTicketId(), mailType, producerEmail );
              } );

    }

    private void sendForSlaveTicketsIfNeeded( int masterTicketID, int mailType, @Nullable String producerEmail )
    {
        // Only mail types 4 and 16 are passed on to the bundle's slaves. Workflow sub-tickets are
        // skipped.
        if( mailType == 4 || mailType == 16 )
        {
            List<TicketVOSingle> slaveTickets = this.readDAO.getTicketsInBundle( masterTicketID, false );
            for( TicketVOSingle slave : slaveTickets )
            {
                if( slave.isSubTicketInWorkflow() )
                {
                    continue;
                }
                AutoMailSender.sendIfNeeded( slave.getID(), mailType, producerEmail );
            }
        }
    }

    /**
     * Make a mutable copy of the text object and compact it if the content is html.
     *
     * @param ticketText the text to copy
     * @return the copied text
     */
    private MutableReaStepText compactTextIfHtml( ReaStepTextVO ticketText )
    {
        MutableReaStepText stepText = MutableReaStepText.of( ticketText );
        if( stepText.isHtml() )
        {
            stepText.setText( HtmlConverter.getCompactHtmlText( stepText.getText(), null ) );
        }
        return stepText;
    }

    /**
     * Bundles the given tickets with the master ticket by applying the bundle action on the master ticket.
     *
     * @param masterTicket the master ticket of the bundle
     * @param slaveTicketIDArg the IDs of the tickets to be bundled
     * @param ticketPermissionInfo permission information for the master ticket
     * @param model the model to use to create new and change existing tickets
     */
    public void bundleTickets( OperationChangedTicket masterTicket, List<Integer> slaveTicketIDArg, TicketPermissionContext ticketPermissionInfo,
                               TicketOperationModel model )
    {
        // Duplicate slave IDs are dropped first, so every ticket is read and bundled only once.
        List<Integer> slaveTicketIDs = slaveTicketIDArg.stream().distinct().collect( Collectors.toList() );
        List<TicketVO> slaveTicketVOs = new ArrayList<>( slaveTicketIDs.size() );
        Map<Integer, List<Integer>> slaveToBundledTicketsMap = new HashMap<>();
        for( int slaveID : slaveTicketIDs )
        {
            TicketVOSingle slaveTicket = this.readDAO.getTicket( slaveID );
            slaveTicketVOs.add( slaveTicket );
            // A slave that is itself a master brings its bundled tickets along. They are recorded
            // so that the bundle extension can take them over.
            if( slaveTicket.isMasterInBundle() )
            {
                List<Integer> bundledTicketIDs = this.readDAO.getTicketsInBundle( slaveID, false ).stream().map( TicketVO::getID ).collect(
                        Collectors.toList() );
                slaveToBundledTicketsMap.put( slaveID, bundledTicketIDs );
            }
        }
        ActionVO action = ActionManager.getInstance().get( -1 );
        ExtensionArguments.BundleTicketActionExtensionData extData = new ExtensionArguments.BundleTicketActionExtensionData(
                slaveTicketIDs, slaveToBundledTicketsMap );
        ExtensionArguments extensionArgs = ExtensionArguments.create();
        extensionArgs.put( ExtensionArguments.EXTARG_BUNDLE_TICKETS, extData );
        applyAction( ticketPermissionInfo, masterTicket, new MutableReaStepData(), ReaStepTextVO.empty(), action, extensionArgs );
        // The old API view of the bundled tickets is reloaded only after the write.
        masterTicket.getAfterWriteOperations().add( () -> {
            OldApiAdapter.reloadBundledTickets( masterTicket.getTicketId(), slaveTicketIDs );
        } );
    }

    /**
     * Unbundles tickets from the bundle of the master ticket by applying the unbundle action on the master ticket.
     *
     * All tickets to be unbundled must exist and belong to the bundle.
     *
     * If the master's identifier is contained in the list of ticket
     * IDs being unbundled, all of the bundle's slaves will be unbundled (and nothing else).
     *
     * @param masterTicket the master ticket of the bundle
     * @param slaveIDsToUnbundle list of tickets to unbundle
     * @param ticketPermissionInfo permission information for the master ticket
     * @param model the model to use to create new and change existing tickets
     */
    public void unbundleTickets( OperationChangedTicket masterTicket, @Nullable List<Integer> slaveIDsToUnbundle,
                                 TicketPermissionContext ticketPermissionInfo, TicketOperationModel model )
    {
        // This call assumes an existing master ticket, because get() on the old ticket fails for a
        // new one.
        int masterTicketID = masterTicket.getOldTicket().get().getID();
        if( slaveIDsToUnbundle == null )
        {
            throw new IllegalArgumentException( "list of ticket IDs must not be null" );
        }
        if( slaveIDsToUnbundle.contains( null ) )
        {
            throw new IllegalArgumentException( "list of ticket IDs must not contain null" );
        }
        if( slaveIDsToUnbundle.isEmpty() )
        {
            throw new IllegalArgumentException( "list of ticket IDs must not be empty" );
        }

        /**
         * Consistence: check that the designated slave tickets really do belong to the specified bundle.
         */
        if( slaveIDsToUnbundle.contains( masterTicketID ) )
        {
            /*
             * Bei Übergabe der bundleID werden alle Tickets des Bundles entbündelt.
             */
            List<Integer> slaveTicketIDs = this.readDAO.getTicketsInBundle( masterTicketID, false )
                                                       .stream()
                                                       .map( TicketVO::getID )
                                                       .collect( Collectors.toList() );
            if( slaveIDsToUnbundle.size() > 1 )
            {
                Optional<Integer> firstTicketOutsideBundle = slaveIDsToUnbundle.stream().filter(
                        id -> id != masterTicketID && !slaveTicketIDs.contains( id ) ).findFirst();
                if( firstTicketOutsideBundle.isPresent() )
                {
                    throw new IllegalArgumentException( String.format(
                            "ticket designated to be unbundled does not belong to specified bundle, ticketID=\"%d\", bundleID=\"%d\".",
                            firstTicketOutsideBundle.get(), masterTicketID ) );
                }
            }
            slaveIDsToUnbundle = slaveTicketIDs;
        }
        else
        {
            // In this branch every slave must exist and carry this master's ID as its bundle ID.
            // Otherwise the whole call fails before any change is made.
            slaveIDsToUnbundle = slaveIDsToUnbundle.stream().distinct().collect( Collectors.toList() );

            for( int slaveID : slaveIDsToUnbundle )
            {
                TicketVOSingle slaveTicket = this.readDAO.getTicket( slaveID );
                if( slaveTicket == null )
                {
                    throw new IllegalArgumentException( String.format( "ticket designated to be unbundled does not exist, ticketID=\"%d\".",
                                                                       slaveID ) );
                }
                if( masterTicketID != slaveTicket.getBundleID() )
                {
                    throw new IllegalArgumentException(
                            String.format( "ticket designated to be unbundled does not belong to specified bundle, ticketID=\"%d\", bundleID=\"%d\".",
                                           slaveID, masterTicketID ) );
                }
            }
        }
        List<Integer> slaveIDsToUnbundleFinal = slaveIDsToUnbundle;
        // The unbundle action is applied while holding the monitors of all affected slave tickets.
        TicketManipulatorSync.doOperationOwningAllMontors( slaveIDsToUnbundle, () -> {
            ActionVO action = ActionManager.getInstance().get( -13 );
            boolean updateLastEditor = true;
            UnbundleTicketActionExtensionFactory.UnbundleTicketActionExtensionData extData = new UnbundleTicketActionExtensionFactory.UnbundleTicketActionExtensionData(
                    slaveIDsToUnbundleFinal, updateLastEditor );
            ExtensionArguments extensionArgs = ExtensionArguments.create();
            extensionArgs.put( UnbundleTicketActionExtensionFactory.EXTARG_UNBUNDLE_TICKETS, extData );
            applyAction( ticketPermissionInfo, masterTicket, new MutableReaStepData(), ReaStepTextVO.empty(), action, extensionArgs );
            return null;
        } );
    }

    /**
     * Closes the specified ticket by applying the close action with the specified text.
     *
     * @param permissionContext permission information for the ticket
     * @param ticket the model of the ticket to close
     * @param ticketText the text of the reastep is the reason for closing the ticket
     * @param extensionArgs extension information not directly related to the reaStep but required by extensions, can be null
     * @param model the model to use to create new and change existing tickets
     */
    public void closeTicket( TicketPermissionContext permissionContext, OperationChangedTicket ticket, ReaStepTextVO ticketText,
                             @Nullable ExtensionArguments extensionArgs, TicketOperationModel model )
    {
        applyAction( permissionContext, ticket, new MutableReaStepData(), ticketText, ActionManager.getInstance().get( 2 ),
                     extensionArgs );
    }

    /**
     * Creates the data for a new reastep with the given effort and description.
     */
    private MutableReaStepData generateDataForNewReaStep( int ticketID, ActionVO action, int effortInMinutes, Date dueDate,
                                                          String description )
    {
        MutableReaStepData reaStepData = new MutableReaStepData();
        ProcessingTime processingTime = ProcessingTime.ofEffort( effortInMinutes );
        reaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
        reaStepData.put( ReaStepVO.FIELD_DESC,
                         ReaStepVO.FIELD_DESC.getValidOrDefaultValue( description, null ) );
        return reaStepData;
    }

    /**
     * Applies the answer action on the ticket and sends the answer as e-mail after the ticket was written.
     * Depending on {@link ExtensionArguments#EXTARG_APPLY_ANSWER} the ticket is closed afterwards.
     *
     * @param ticket
     *            model of the ticket for which this action is applied
     * @param reaStepData
     *            the reastep data of the answer
     * @param text
     *            of the answer to be sent
     * @param extArgs
     *            information about additional e-mail actions
     * @param ticketPermissionInfo
     *            permission information for the ticket
     * @param model
     *            the model to use to create new and change existing tickets
     */
    private void applyAnswer( OperationChangedTicket ticket, MutableReaStepData reaStepData, ReaStepTextVO text,
                              ExtensionArguments extArgs,
                              TicketPermissionContext ticketPermissionInfo, TicketOperationModel model )
    {
        ActionVO actionVO = ActionManager.getInstance().get( -7 );

        int ticketID = ticket.getTicketId();

        Object applyAnswerData = extArgs.get( ExtensionArguments.EXTARG_APPLY_ANSWER );

        // A missing EXTARG_APPLY_ANSWER means send only. Any close variant first checks that the
        // close action (2) is permitted, so the answer is not stored when closing would fail.
        AdditionalEmailAction additionalAction = (AdditionalEmailAction)applyAnswerData;
        if( additionalAction == null )
        {
            additionalAction = AdditionalEmailAction.SEND_ONLY;
        }
        else if( additionalAction != AdditionalEmailAction.SEND_ONLY )
        {
            ActionCheckError actionCheckError = this.actionChecker.checkAction( getAction( 2 ), ticket.getTicketId() );
            if( actionCheckError != null )
            {
                throw HDErrors.createExceptionForCode( actionCheckError );
            }
        }

        // The answer step must exist before the mail lambda below, which reads its ID and stored
        // text.
        OperationNewReaStep reaStep = applyAction( ticketPermissionInfo, ticket, reaStepData, text, actionVO, extArgs );

        ticket.getAfterWriteOperations().add( () -> {
            String textForMail = reaStep.getText().getText();
            Vector<Object> attachments = new Vector<>();
            Vector<Object> fileNames = new Vector<>();

            // An optional mail extension can rewrite the text and add attachments. Without one,
            // the mail carries the step text and no attachments.
            SendMailExtension ext = (SendMailExtension)ServerPluginManager.getInstance().getOptionalInstance( SendMailExtension.class );
            if( ext != null )
            {
                SendMailExtensionContext context = new SendMailExtensionContext(
                        ReaStepTextVO.of( textForMail, reaStep.getText().isHtml() ) );
                ext.doExtendMailMessage( context, ticketID, reaStep.getReaStepId() );
                textForMail = context.getMailContextText();

                for( AttachmentInfo info : context.getAttachmentsForMail() )
                {
                    attachments.add( info.getFilePath() );
                    fileNames.add( info.getFileName() );
                }
            }

            String subject = OldApiAdapter.nullToEmpty( reaStepData.get( ReaStepVO.FIELD_DESC ) );
            String receiversTo = OldApiAdapter.nullToEmpty( reaStepData.get( ReaStepVO.FIELD_EMAIL_AN ) );
            String receiversCc = OldApiAdapter.nullToEmpty( reaStepData.get( ReaStepVO.FIELD_EMAIL_CC ) );
            String receiversBcc = OldApiAdapter.nullToEmpty( reaStepData.get( ReaStepVO.FIELD_EMAIL_BCC ) );
            String senderAddress = reaStepData.get( ReaStepVO.FIELD_EMAIL_IN );
            String senderAlias = null;
            // A sender alias is only added when the configuration asks for it.
            if( HDConfigKeys.MAIL_SENDER_ADD_ALIAS.getCurrent() )
            {
                senderAlias = getSenderAlias( senderAddress );
            }
            Mail.send( ticketID, reaStep.getReaStepId(), textForMail, text.hasHtmlContent(), subject, receiversTo,
                       receiversCc, receiversBcc, senderAddress, senderAlias, attachments, fileNames );

        } );

        // if send and close option is available, generate reastep-data for the additional step
        if( additionalAction == AdditionalEmailAction.SEND_AND_CLOSE )
        {
            ActionVO vo = ActionManager.getInstance().get( 2 );
            MutableReaStepData additionalReaStepData = generateDataForNewReaStep( ticketID, vo, 0, null, "" );

            ReaStepTextVO stepText = ReaStepTextVO.empty();
            if(Status.isDeletedStatus( vo.getStatusID() )){
                stepText = ReaStepTextVO.of(
                        Tickets.MSG.getMsg( Tickets.serverLocale(), "error.ticketWasDeleted", vo.getDisplayValue() ), false);
            }
            applyAction( ticketPermissionInfo, ticket, additionalReaStepData, stepText, vo, ExtensionArguments.generateForSubOperation( extArgs ) );
        }

        if( additionalAction == AdditionalEmailAction.SEND_AND_CLOSE_AFTER_X_DAYS )
        {
            // For SEND_AND_CLOSE_AFTER_X_DAYS, action -32 is only added while the ticket is still
            // open. It is passed null arguments, so no settings from the caller carry over.
            if( Status.isOpenStatus( ticket.getAttributeValue( Tickets.ATTRIBUTE_STATUS_ID ).intValue() ) )
            {
                ActionVO vo = ActionManager.getInstance().get( -32 );
                MutableReaStepData additionalReaStepData = generateDataForNewReaStep( ticketID, vo, 0, null, "" );

                ReaStepTextVO stepText = ReaStepTextVO.empty();

                applyAction( ticketPermissionInfo, ticket, additionalReaStepData, stepText, vo, null );
            }
        }
    }

    private String getSenderAlias( String senderAddress )
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        String displayname = currentUserAccount.getDisplayName();
        // No alias is set when the display name equals the sender address or any of the user's
        // semicolon-separated addresses, ignoring case. A user without an e-mail value always gets
        // the display name.
        if( displayname != null && !displayname.equals( senderAddress ) )
        {
            String email = currentUserAccount.getValue( UsersAndGroups.FIELD_EMAIL );
            if( email == null )
            {
                return displayname;
            }
            String[] mails = email.split( ";" );
            for( String mailAddr : mails )
            {
                if( displayname.equalsIgnoreCase( mailAddr ) )
                {
                    return null;
                }
            }
            return displayname;
        }
        return null;
    }

    public class ApplyActionData
    {
        public UserAccount currentUser;

        @Nullable
        public ExtensionArguments extensionArgs;

        public ActionVO action;

        public int status;

        MutableReaStepText mutableText;

        public OperationChangedTicket ticket;

        UserAccount lastEditor;

    }

    /**
     * Checks the permissions and preconditions and applies the given action on a ticket. Some actions are
     * delegated to their special handling (reactivation, answer, e-mail received, edit reastep text).
     *
     * @param ticket
     *            the ticket to apply the action on
     * @param action
     *            the action to apply on the ticket
     * @param reaStepData
     *            the reastep data which may contain detailed information of the authorisation
     * @param text
     *            the text of the reastep
     * @param extensionArgs
     *            determines the modifications for the default ticket behaviour and extensions of ticket actions
     *
     */
    public void applyAction_withChecks( OperationChangedTicket ticket, ActionVO action, MutableReaStepData reaStepData, ReaStepTextVO text,
                                        ExtensionArguments extensionArgs )
    {
        int ticketID = ticket.getTicketId();

        // check permissions and create snapshot of current ticket state:
        TicketVO ticketSnapshotVO = ticket.createIntermediateTicketVO();
        // Permissions and action checks are evaluated on a snapshot of the ticket's current
        // intermediate state, not on the stored ticket.
        TicketPermissionContext ticketPermissionInfo =
                this.permissionChecker.getTicketPermissionInfo( ticketSnapshotVO );
        ActionCheckError errormsg = this.actionChecker.checkAction( action, ticketSnapshotVO, ticketPermissionInfo );
        if( errormsg != null )
        {
            throw HDErrors.createExceptionForCode( errormsg );
        }

        TicketActionValidator.validate( ticket, action, reaStepData, text, extensionArgs, ticketPermissionInfo );

        // Actions -1, -13 and 4 are rejected here. They must go through bundleTickets,
        // unbundleTickets or createTicket.
        throwIfActionHasSeparateDedicatedMethod( action );

        int statusID = action.getStatusID();
        if( Status.isClosedStatus( statusID ) )
        {
            // when a ticket is closed make sure the selected action is valid or throw appropriate exception

            if( ticketPermissionInfo.getSupporterPermissions() != SupporterPermission.READWRITE &&
                !ticketPermissionInfo.isDispatcher() && (text == null || text.isEmpty()) )
            {
                throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.actionRequiresText" ) );
            }
            TicketPreconditionChecks.throwIfSupporterTriesToCloseOrDeleteSlaveTicket( ticketPermissionInfo, ticketSnapshotVO, action );
        }
        if( Status.isDeletedStatus( statusID ) )
        {
            TicketPreconditionChecks.throwIfSupporterTriesToCloseOrDeleteSlaveTicket( ticketPermissionInfo, ticketSnapshotVO, action );
        }

        // Extra ticket data is applied with its own permission check before the action is
        // dispatched.
        if( extensionArgs != null && extensionArgs.containsExtArg( ExtensionArguments.EXTARG_TICKET_DATA ) )
        {
            MutableTicketData data = extensionArgs.get( ExtensionArguments.EXTARG_TICKET_DATA );
            updateTicketData_withChecks( ticket, data );
        }

        // in case of reactivation of closed ticket automatically make sure the ticket is reopened prior to action
        if( action.getId() == -12 )
        {
            applyActionReactivateIfClosed( getAction( -12 ), ticket, text, reaStepData, extensionArgs,
                                           ticketPermissionInfo );
            return;
        }
        // handle special case for answer action:
        else if( action.getId() == -7 )
        {
            applyAnswer( ticket, reaStepData, text, extensionArgs, ticketPermissionInfo, ticket.getParentModel() );
            return;
        }
        // handle special case email received:
        else if( action.getId() == -9 || action.getId() == -11 )
        {
            // Actions -9 and -11 with mail data go through e-mail processing. Without mail data,
            // only -11 may be applied, as a reactivating action.
            EmailReceivedArgument data =
                    extensionArgs.get( ExtensionArguments.EXTARG_EMAIL_DATA );
            if( data != null )
            {
                emailReceived( ticket, extensionArgs, action );
                return;
            }
            else
            {
                // without email data only action -11 may be applied
                if( action.getId() == -11 )
                {
                    applyActionReactivateIfClosed( action, ticket, text, reaStepData, extensionArgs, ticketPermissionInfo );
                    return;
                }
                else
                {
                    throw new IllegalArgumentException( "Must pass in Argument EmailReader_HDProcessing.EXTARG_EMAIL_DATA!" );
                }
            }
        }
        else if( action.getId() == -22 )
        {
            ExtensionArguments.EditReastepTextActionExtensionData changeReaStepData =
                    extensionArgs.get( ExtensionArguments.EXTARG_CHANGED_REA_STEP );
            ReaStepVO reaStep = this.readDAO.getReaStep( changeReaStepData.getChangedReaStepID() );
            // The edited reastep must belong to this ticket, either now or originally, for example
            // before bundling.
            if( reaStep.getBunID() != ticketID && reaStep.getOrgBunID() != ticketID )
            {
                throw new IllegalArgumentException(
                        String.format( "The given reaStep %d does not belong to given ticket %d", changeReaStepData.getChangedReaStepID(), ticketID ) );
            }
            updateReaStepText( ticketPermissionInfo, extensionArgs, ticket );
            return;
        }

        applyAction( ticketPermissionInfo, ticket, reaStepData, text, action, extensionArgs );
    }

    /**
     * Generic mechanism to apply each of the registered actions including the defaults on a ticket. Handling of
     * specified null values is Action dependent.
     *
     * @param ticketPermissionInfo
     *            the permission information for the ticket
     * @param ticket
     *            the ticket to apply the action on
     * @param reaStepData
     *            the reastep data for the new reastep
     * @param text
     *            the text of the new reastep
     * @param action
     *            the action to apply on the ticket
     * @param extensionArgs
     *            determines the modifications for the default ticket behaviour and extensions of ticket actions
     *
     * @return the reastep that was created for and filled with information of the action
     */
    public OperationNewReaStep applyAction(
            TicketPermissionContext ticketPermissionInfo,
            OperationChangedTicket ticket,
            MutableReaStepData reaStepData,
            ReaStepTextVO text,
            ActionVO action,
            @Nullable ExtensionArguments extensionArgs)
    {

        // Plugin factories may replace the action and the arguments. Everything after this uses
        // the transformed values.
        ActionTransformation transform = transformActionAndArgumentsIfApplicable( ticket, action, extensionArgs );

        ApplyActionData operationData = new ApplyActionData();

        operationData.action = transform.getAction();
        operationData.extensionArgs = transform.getArguments();
        if( operationData.extensionArgs == null ) {
            operationData.extensionArgs = ExtensionArguments.create();
        }
        operationData.currentUser = getCurrentUserAccountOrThrowISE();
        operationData.ticket = ticket;

        // Supporters and dispatchers become the last editor, except for action -12.
        if( (ticketPermissionInfo.hasSupporterAccessToTicket() ||
                ticketPermissionInfo.hasDispatcherAccessToTicket()) &&
                operationData.action.getId() != -12 ) {

            // supporters and dispatchers become the last editor
            operationData.lastEditor = operationData.currentUser;
        }
        operationData.ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_CHANGED, System.currentTimeMillis() );

        // The step's action ID is the original action. applyActionIntern later overwrites its
        // ATTRIBUTE_ACTION_ID with the transformed action.
        OperationNewReaStep step = ticket.addReaStep( operationData.action.getId(), reaStepData, compactTextIfHtml( text ) );

        applyActionIntern( operationData, ticket, step, ticket.getParentModel() );

        return step;
    }

    private void applyActionIntern( ApplyActionData operationData, OperationChangedTicket ticket,
                                    OperationNewReaStep reaStep, TicketOperationModel model )
    {

        // operationData.status must be set here first. The status update, bundle handling and mail
        // logic below all read it.
        applyAction_setDefaultProcessingTime( operationData, reaStep );

        applyAction_createReaStepAttributesWithAutomaticValues( operationData, reaStep );

        applyAction_updateStatusAndLastEditor( operationData, ticket );

        applyAction_updateTicketSumTimeIfNeeded( ticket, reaStep );

        // A dispatch step (action 5) is recorded as the ticket's dispatching reastep.
        if( 5 == operationData.action.getId() )
        {
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID, reaStep.getReaStepId() );
        }

        applyAction_callExtensions( operationData, reaStep, model );

        // update master or slave tickets if this ticket is part of a bundle
        if( !operationData.ticket.isNew() )
        {
            applyAction_performAdditionalOperationsIfBundled( operationData, ticket, model );
        }

        // The bundle pass above can add status changes to other tickets, but this ticket's own
        // transition is judged from the old status only. A new ticket counts as status 0, so
        // creating a ticket straight into a closed status still counts as an open-to-closed
        // transition when Status.isOpenStatus(0) holds.
        boolean actionIsOpenToClosedTransition = Status.isOpenStatus(
                ticket.isNew() ? 0 : ticket.getOldTicket().get().getStatusID() ) &&
                                                 Status.isClosedStatus( operationData.status );
        sendAutoMailsIfNeededAfterTicketStatusChange( ticket, operationData.lastEditor,
                                                      operationData.extensionArgs, operationData.action.getId(), actionIsOpenToClosedTransition,
                                                      Status.isClosedStatus( operationData.status ) );

        // The status trigger compares the old ticket with the ticket as stored after the write, so
        // it has to run as an after-write operation.
        ticket.getAfterWriteOperations().add((OperationAfterWriteAction)() -> {
            // run the status trigger if the action itself did not change the status
            StatusAndItilChangeTrigger.executeStatusTriggerIfActionDidNotChangeStatus(
                    ticket.getOldTicket().orElseGet( () -> null ), readDAO.getTicket( ticket.getTicketId() ), operationData.action.getStatusID());
        });
    }

    /**
     * Set the last editor (if applicable) and the new status.
     * @param operationData the data of the current operation
     * @param ticket the changed ticket
     */
    private void applyAction_updateStatusAndLastEditor( ApplyActionData operationData, OperationChangedTicket ticket )
    {
        // privileged account is never set as last editor
        if( operationData.lastEditor != null && !UserManager.PRIVILEGED_ACCOUNT_ID.equals( operationData.lastEditor.getID() ) )
        {
            ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_EDITOR_GUID, operationData.lastEditor.getID() );
        }
        ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_STATUS_ID, operationData.status );
    }

    /**
     * Perform updates for all sub-tickets if a master ticket is modified.
     * Or if the ticket is a sub-ticket an update for its corresponding master ticket may be needed.
     *
     * @param operationData the data of the current operation
     * @param ticket the changed ticket
     * @param model the model to use to change existing tickets
     */
    private void applyAction_performAdditionalOperationsIfBundled( ApplyActionData operationData, OperationChangedTicket ticket, TicketOperationModel model )
    {
        TicketVO ticketVO = ticket.getOldTicket().get();
        // closing (deleting / reactivating) a master ticket also triggers closing (deleting/reactivating) every corresponding sub-ticket
        if( ticketVO.isMasterInBundle() )
        {
            // A master that changes between open and closed or deleted passes the same status on
            // to every slave. Other status changes are not passed on.
            boolean actionClosesOrDeletesBundle = Status.isOpenStatus( ticketVO.getStatusID() ) &&
                    Status.isClosedOrDeletedStatus( operationData.status);
            boolean actionReactivatesBundle = Status.isClosedOrDeletedStatus( ticketVO.getStatusID() ) &&
                    Status.isOpenStatus( operationData.status);
            if( actionClosesOrDeletesBundle  || actionReactivatesBundle  )
            {
                this.readDAO.getTicketsInBundle( ticketVO.getID(), false ).forEach( slave -> {
                    OperationChangedTicket slaveTicket = model.changeExistingTicket( slave );
                    slaveTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_STATUS_ID, operationData.status );
                });
            }
        }
        // a change of a sub-ticket also updates its master ticket
        if ( ticketVO.isSlaveInBundle() )
        {
            int masterTicketID = ticketVO.getBundleID();

            OperationChangedTicket masterTicket = model.changeExistingTicket( this.readDAO.getTicket( masterTicketID ) );

            // privileged account is never set as last editor
            if( operationData.lastEditor != null && !UserManager.PRIVILEGED_ACCOUNT_ID.equals( operationData.lastEditor.getID() ) ) {

                masterTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_EDITOR_GUID, operationData.lastEditor.getID() );
            }
            masterTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_CHANGED, ticket.getAttributeValue( Tickets.ATTRIBUTE_LAST_CHANGED ) );

            // Only actions -12 and -9 on a slave also set the master's status. Other actions only
            // touch the master's editor and change time.
            if( operationData.action.getId() == -12 || operationData.action.getId() == -9) {
                // these actions on a sub-ticket also set the status of the master ticket
                masterTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_STATUS_ID, operationData.status );
            }
        }
    }

    private void applyAction_updateTicketSumTimeIfNeeded( OperationChangedTicket ticket, OperationNewReaStep reaStep )
    {
        // wenn Bearbeitungszeit gesetzt ist, wird die zur Gesamtzeit hinzugefügt
        ProcessingTime processingTime = reaStep.getFields().get( ReaStepVO.FIELD_PROCESSING_TIME );
        // Only a step with real effort triggers a recount. A step with zero effort leaves
        // ATTRIBUTE_SUM_TIME untouched, even on a master ticket.
        if( processingTime.getEffortInMin() > 0 )
        {
            // The sum starts with this step's effort because the step is not yet stored, so the
            // reastep list read below cannot include it. For example, a new step of 15 minutes
            // plus stored steps of 10:00–10:30 and 11:00–11:45 gives 15 + 30 + 45 = 90.
            AtomicLong summe = new AtomicLong( processingTime.getEffortInMin() );
            OperationChangedTicket ticketToUpdate = ticket;
            if( !ticket.isNew() )
            {
                //when adding a reastep to a slave ticket, the sum time of the master ticket is updated
                if( ticket.getOldTicket().get().isSlaveInBundle() )
                {
                    // The sum is recalculated and stored on the master, not on the slave. The
                    // master's steps are read with WITH_BUNDLE_STEPS so that slave steps are
                    // counted too.
                    ticketToUpdate = ticket.getParentModel().changeExistingTicket(
                            ticket.getOldTicket().get().getBundleID() );
                }

                TicketManager.extending().getTicketInnerOperations()
                             .getReaStepsForTicket( ticketToUpdate.getTicketId(), BundleStepsFilter.WITH_BUNDLE_STEPS )
                             .forEach( ticketStep -> {
                                 if( ticketStep.getStartDate() > 0 && ticketStep.getEndDate() > 0 )
                                 {
                                     // Each stored step adds its own start-to-end span in whole
                                     // minutes. Integer division drops partial minutes, so a span
                                     // of 90 seconds adds 1. Steps whose start or end is 0 add
                                     // nothing.
                                     summe.addAndGet( (ticketStep.getEndDate() - ticketStep.getStartDate()) / 60000L );
                                 }
                             } );
            }
            // The total is written as an int. A sum above Integer.MAX_VALUE minutes would wrap,
            // because intValue() keeps only the low 32 bits.
            ticketToUpdate.getNewTicketAttributes().put( Tickets.ATTRIBUTE_SUM_TIME, summe.intValue() );
        }
    }

    /**
     * Call extensions for the action that is performed on the ticket.
     *
     * @param operationData the data of the current operation
     * @param reaStep the new reastep
     * @param model the model to use to create new and change existing tickets
     */
    private void applyAction_callExtensions( ApplyActionData operationData, OperationNewReaStep reaStep, TicketOperationModel model )
    {
        List<TicketActionExtensionFactory> extensionFactories = ServerPluginManager.getInstance()
                                                                                   .get( TicketActionExtensionFactory.class );
        extensionFactories.stream()
                          .sorted( ( f1, f2 ) -> Integer.compare( f1.getExecutionPriority(), f2.getExecutionPriority() ) )
                          .map( f -> f.createIfApplicable( operationData.ticket, operationData.action.getId(), operationData.extensionArgs, reaStep.getFields() ) )
                          .filter( Objects::nonNull )
                          .forEach( ext -> ext.extendTicketAction( operationData.action, operationData.ticket, reaStep, this.operations ) );
    }

    /**
     * Create the attributes for the reastep and calculate automatic values like billing data.
     * @param operationData the data of the current operation
     * @param reaStep the new reastep
     */
    private void applyAction_createReaStepAttributesWithAutomaticValues( ApplyActionData operationData, OperationNewReaStep reaStep )
    {
        reaStep.getAttributes().put( ReaStepVO.ATTRIBUTE_ACTION_ID, operationData.action.getId() );

        // Billing values are added only to existing tickets that have left the inquiry state and
        // have a resource.
        if( !operationData.ticket.isNew() && !operationData.ticket.getOldTicket().get().isInquiry() )
        {
            // Warenwirtschaftsdaten

            BillingInformation billingInfo = ServerDataConnectorImpl.getBilling( operationData.action.getId(),
                                                                                 operationData.currentUser );
            if( billingInfo != null && operationData.ticket.getOldTicket().get().getResourceID() != null )
            {
                GUID resID = operationData.ticket.getOldTicket().get().getResourceID();
                UserGroupInfo resource = UserGroupManager.getInstance().getGroup( resID );
                if( resource == null )
                {
                    HDLogger.error( "Resource does not exist :" + resID + ". No lumpSum and hourlyRate set in reaStep." );
                }
                else
                {
                    if( resource.isActive() )
                    {
                        Double pauschale = billingInfo.getLumpSum() != null ?
                                Double.valueOf( billingInfo.getLumpSum().doubleValue() ) : null;
                        reaStep.getAttributes().put( ReaStepVO.ATTRIBUTE_LUMP_SUM, ReaStepVO.ATTRIBUTE_LUMP_SUM
                                .getValidOrDefaultValue( pauschale, null ) );

                        long effortInMin = reaStep.getFields().get( ReaStepVO.FIELD_PROCESSING_TIME ).getEffortInMin();
                        // The resource ID is stored on the step only when there is a lump sum or a
                        // positive effort. The hourly rate also requires positive effort.
                        if( pauschale != null || effortInMin > 0 )
                        {
                            reaStep.getAttributes().put( ReaStepVO.ATTRIBUTE_RES_ID,
                                                         resource.getValue( HDUsersAndGroups.RES_FIELD_ID ) );
                        }

                        if( effortInMin > 0 )
                        {
                            if( billingInfo.isHourlyRated() )
                            {
                                // This assumes the resource's hourly-rate field holds a non-null
                                // Double.
                                double hourlyRate = ((Double)resource.getValue( HDUsersAndGroups.RES_FIELD_HOURLY_RATE )).doubleValue();
                                reaStep.getAttributes().put( ReaStepVO.ATTRIBUTE_HOURLY_RATE, Double.valueOf( hourlyRate ) );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     *  set the new status to the action status if the action is a status-changing action, and
     *  set the processing-time to zero if not supplied.
     *
     * @param operationData the data of the current operation
     * @param reaStep the new reastep
     */
    private void applyAction_setDefaultProcessingTime( ApplyActionData operationData, OperationNewReaStep reaStep )
    {
        Integer oldStatus = operationData.ticket.getAttributeValue( Tickets.ATTRIBUTE_STATUS_ID );
        operationData.status = oldStatus == null ? 0 : oldStatus.intValue();

        // A negative action status ID means the action keeps the current status, for example a
        // plain note.
        if( operationData.action.getStatusID() >= 0 )
        {
            operationData.status = operationData.action.getStatusID();
        }

        if( reaStep.getFields().get( ReaStepVO.FIELD_PROCESSING_TIME ) == null )
        {
            ProcessingTime processingTime = ProcessingTime.ofEffort( 0 );
            reaStep.getFields().put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
        }
    }

    /**
     * Apply transformations on action and arguments by the registered {@link TicketActionExtensionFactory} instances.
     *
     * This always works on a local copy of the arguments.
     * @param ticket the ticket the action is applied on
     * @param action the requested action
     * @param extensionArgs the requested arguments, can be null
     * @return the transformed action and arguments
     */
    @Nonnull
    private ActionTransformation transformActionAndArgumentsIfApplicable( OperationChangedTicket ticket,
                                                                         ActionVO action, @Nullable ExtensionArguments extensionArgs )
    {
        if( extensionArgs == null ) {

            extensionArgs = ExtensionArguments.create();

        } else {

            // make modifiable local copy
            extensionArgs = ExtensionArguments.copyOf(extensionArgs);
        }

        for(TicketActionExtensionFactory factory : ServerPluginManager.getInstance().get(
                TicketActionExtensionFactory.class )) {

            ActionTransformation transformation = factory.transformActionRequest( ticket, action, extensionArgs );
            if(transformation != null) {

                action = transformation.getAction();
                extensionArgs = transformation.getArguments();
            }
        }

        return ActionTransformation.of(action, extensionArgs);
    }

    /**
     * Determine the configuration for e-mail notifications from the arguments of the current
     * method call, falling back to the server setting.
     *
     * @param extArgs the additional arguments given by the surrounding method
     *
     * @return the type of e-mail notifications
     */
    private MailNotification getAutoMailSettings( @Nullable ExtensionArguments extArgs )
    {
        if( extArgs != null ) {

            Object autoMailArg = extArgs.get(ExtensionArguments.EXTARG_AUTO_MAIL);
            if( autoMailArg != null &&
                    autoMailArg instanceof MailNotification ) {

                return (MailNotification) autoMailArg;
            }
        }
        return MailNotification.SERVERSETTING;
    }

    /**
     * Some actions implement their logic in separate dedicated methods. Using the separate methods is mandatory.
     *
     * @param action the action which cannot be applied using this method
     */
    private void throwIfActionHasSeparateDedicatedMethod( ActionVO action )
    {
        List<Integer> idsOfActionsWithDedicatedSeparateMethods = Arrays.asList( -1, -13, 4 );
        if( idsOfActionsWithDedicatedSeparateMethods.contains( action.getId() ) )
        {
            throw new IllegalArgumentException(
                    String.format( "Action with ID=\"%d\" should be applied using separate dedicated method.", action.getId() ) );
        }

    }

    private static ActionVO getAction( int aktID )
    {
        return ActionManager.getInstance().get( aktID );
    }

    /**
     *  reopen ticket if closed, apply the given action to the ticket
     * @param action the action to apply
     * @param ticket the ticket to apply the action on
     * @param text the text of the reastep
     * @param reaStepData the reastep data
     * @param extensionArgs the extension arguments
     * @param ticketPermissionContext the permission information for the ticket
     */
    public void applyActionReactivateIfClosed( ActionVO action, OperationChangedTicket ticket, ReaStepTextVO text,
                                               MutableReaStepData reaStepData, ExtensionArguments extensionArgs,
                                               TicketPermissionContext ticketPermissionContext )
    {
        reopenTicketIfClosed( ticket, reaStepData, extensionArgs, ticketPermissionContext );

        applyAction( ticketPermissionContext, ticket, reaStepData, text, action, extensionArgs );
    }

    /**
     * if the ticket is closed or deleted reopen it
     *
     * @param ticket the ticket to reopen
     * @param reaStepData reastep data of the following action, its processing time is used for the reactivation
     * @param extensionArgs the extension arguments
     * @param ticketPermissionContext the permission information for the ticket
     */
    private void reopenTicketIfClosed( OperationChangedTicket ticket, MutableReaStepData reaStepData,
                                       ExtensionArguments extensionArgs,
                                       TicketPermissionContext ticketPermissionContext )
    {
        // Assumes an existing ticket. Closed and deleted tickets are first reactivated with action
        // -2 and no mail, before the following action is applied.
        if( Status.isClosedOrDeletedStatus( ticket.getOldTicket().get().getStatusID() ) )
        {
            /*
             *  ticket is closed but new information arrive: Reactivate ticket
             *  Note: the reastep data that was passed is not used for the reactivation.
             */

            MutableReaStepData reactivationData = new MutableReaStepData();

            // if reastep data was given the reactivation step starts where the processing
            // time for the new action ends.
            if( reaStepData.containsField( ReaStepVO.FIELD_PROCESSING_TIME ) )
            {
                // The reactivation step starts where the processing time of the following action
                // ends.
                reactivationData.put( ReaStepVO.FIELD_PROCESSING_TIME,
                                      ProcessingTime.of( reaStepData.get( ReaStepVO.FIELD_PROCESSING_TIME ).getEnd() ) );
            }
            ExtensionArguments argsForReactivation =
                    extensionArgs == null ? ExtensionArguments.create() :
                            ExtensionArguments.generateForSubOperation( extensionArgs );
            argsForReactivation.put( ExtensionArguments.EXTARG_AUTO_MAIL, MailNotification.NEVER );
            applyAction( ticketPermissionContext, ticket, reactivationData,
                         ReaStepTextVO.empty(), ActionManager.getInstance().get( -2 ),
                         argsForReactivation );
        }
    }

    /**
     * whether the list of internal e-mail addresses is a whitelist.
     */
    private final static ConfigValue<Boolean> EMAIL_INTERNAL_IS_WHITELIST = new ConfigValue<>(
            HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_IS_WHITELIST );

    /**
     * the list of internal e-mail addresses or domains.
     */
    private final static ConfigValue<ArrayList<Object>> EMAIL_INTERNAL_ADDRESSES = new ConfigValue<>(
            HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_LIST );

    private final static ConfigValue<Boolean> RES_MAIL_NO_STATUS_CHANGED = new ConfigValue<>(
            HDConfigKeys.RES_MAIL_NO_STATUS_CHANGED );

    /**
     * Process an email that was received for a ticket. The operation runs in the scope of the sender account
     * or the privileged account if the sender is unknown.
     *
     * @param ticket the ticket the e-mail was received for
     * @param args the arguments containing the mail data
     * @param action the received action to apply
     */
    private void emailReceived( OperationChangedTicket ticket, ExtensionArguments args, ActionVO action )
    {

        TMReceivedMailDataArgument data =
                (TMReceivedMailDataArgument)args.get( ExtensionArguments.EXTARG_EMAIL_DATA );


        TicketVO ticketVo = ticket.createIntermediateTicketVO();
        // The mail is processed as its sender, or as the privileged account when the sender is
        // unknown. This determines which permissions and last-editor value apply.
        GUID userID = data.getSenderAccount() == null ? UserManager.PRIVILEGED_ACCOUNT_ID :
                data.getSenderAccount().getID();
        try( Closeable scope = UserAccountScope.create( userID ) )
        {

            TicketPermissionContext ticketPermissionInfo =
                    this.permissionChecker.getTicketPermissionInfo( ticket.getTicketId() );

            reopenTicketIfClosed( ticket, new MutableReaStepData(), args, ticketPermissionInfo );

            // "use empfaengt-aktion"
            _applyEmpfangenAction( ticket, args, ticketPermissionInfo, data, action );

            _applyAutorisierenEscalateAndUpdateTicketData( ticket, args, ticketPermissionInfo, data, ticketVo );

            // leave the status as is if the sender is a member of the dispatched resource
            // and RES_MAIL_NO_STATUS_CHANGED is set
            if( ticket.getOldTicket().get().isDispatched() && RES_MAIL_NO_STATUS_CHANGED.get()
                    && ServerUtilities.getOpenOrderController().isMemberOfResource(
                    HDUsersAndGroups.getResourceId( ticket.getFieldValue( Tickets.FIELD_RESOURCE_GUID ) ),
                    data.getSenderMail() ) )
            {
                ticket.getNewTicketAttributes().remove( Tickets.ATTRIBUTE_STATUS_ID );
            }

            // apply a status that may have been set by a mail trigger
            CreateTicketFromMailExtension.applyPossibleStatusSetByMailTrigger( ticket, args, data, this.operations );

            if( data.getChangedTicketFields().containsKey( Tickets.FIELD_WIEDERVORLAGEDATE ) )
            {
                ticket.getNewTicketData().put( Tickets.FIELD_WIEDERVORLAGEDATE,
                                               data.getChangedTicketFields().get( Tickets.FIELD_WIEDERVORLAGEDATE ) );
            }

        }
        catch( IOException e )
        {
            /* do nothing, this exception is never thrown */
        }


    }

    /**
     * Runs the task in the scope of the privileged account.
     *
     * @param task the task to run
     */
    private void asSystem( Runnable task )
    {
        try( Closeable scope = UserAccountScope.createPrivileged() )
        {
            task.run();
        }
        catch( IOException e )
        {
            /* do nothing, this exception is never thrown */
        }
    }

    /**
     * Updates the ticket data from the received mail and dispatches or escalates the ticket if the mail changes the resource.
     */
    private void _applyAutorisierenEscalateAndUpdateTicketData( OperationChangedTicket ticket, ExtensionArguments args, TicketPermissionContext ticketPermissionInfo, TMReceivedMailDataArgument data, TicketVO ticketVo )
    {
        // auf Änderung der Resource reagieren
        // wenn Resource übergeben, dann autorisieren
        MutableTicketData changedTicketFields = data.getChangedTicketFields();

        if( changedTicketFields.containsKey( Tickets.FIELD_RESOURCE_GUID ) ) {

            // A resource value that equals the current one is not treated as a change. This
            // comparison calls equals on the new value, so a null new resource would throw.
            if( !changedTicketFields.get( Tickets.FIELD_RESOURCE_GUID )
                    .equals( ticket.getOldTicket().get().getResourceID() ) ) {

                // An inquiry gets its resource directly and is then dispatched. An active ticket
                // can only change resource by escalation (action 8), so the resource is taken out
                // of the field update.
                if( ticketVo.isInquiry() ) {

                    // authorize (dispatch) inquiry ticket:
                    updateTicketData( ticket, changedTicketFields );
                    asSystem( () -> {

                        ExtensionArguments extensionArgs = ExtensionArguments.generateForSubOperation( args );
                        extensionArgs.put( ExtensionArguments.EXTARG_AUTO_MAIL, MailNotification.NEVER );
                        applyAction( ticketPermissionInfo, ticket,
                                new MutableReaStepData(), ReaStepTextVO.empty(),
                                getAction( 5 ), extensionArgs );
                    } );

                } else {

                    // Escalate active ticket to resource received in mail:

                    // the resource of an active ticket can only be changed by escalation, so it is removed
                    // from the copy of the fields given to updateTicketData
                    changedTicketFields = changedTicketFields.copy();
                    GUID resource = changedTicketFields.get( Tickets.FIELD_RESOURCE_GUID );
                    changedTicketFields.remove( Tickets.FIELD_RESOURCE_GUID );

                    updateTicketData( ticket, changedTicketFields );
                    asSystem( () -> {

                        ExtensionArguments extensionArgs = ExtensionArguments.generateForSubOperation( args );
                        extensionArgs.put( ExtensionArguments.EXTARG_AUTO_MAIL, MailNotification.NEVER );

                        extensionArgs.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA,
                                ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket(
                                        resource, false) );

                        applyAction( ticketPermissionInfo, ticket,
                                new MutableReaStepData(), ReaStepTextVO.empty(),
                                getAction( 8 ), extensionArgs );
                    } );
                }
            }
        }
        else {

            // resource not included in changed fields:
            updateTicketData( ticket, changedTicketFields );
        }
    }

    /**
     * Applies the received action with the data of the received mail.
     */
    private void _applyEmpfangenAction( OperationChangedTicket ticket, ExtensionArguments args, TicketPermissionContext ticketPermissionInfo, TMReceivedMailDataArgument data, ActionVO action )
    {
        if( action.getId() == -9 )
        {
            action = getAction( getEmpfangenActionForEmailFromSender( data.getSenderMail() ) );
        }

        MutableReaStepData reaStepData = new MutableReaStepData();
        reaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( data.getReceivedDate() ) );
        reaStepData.put( ReaStepVO.FIELD_USER_DISPLAY_NAME, data.getSenderName() );
        reaStepData.put( ReaStepVO.FIELD_EMAIL_IN, data.getSenderMail() );

        reaStepData.putValidOrDefaultValue( ReaStepVO.FIELD_EMAIL_AN, data.getReceiverMail() );

        reaStepData.putValidOrDefaultValue( ReaStepVO.FIELD_EMAIL_CC, data.getReceiverCCMail() );

        reaStepData.put( ReaStepVO.FIELD_DESC, data.getReaStepDescriptionString() );

        ReaStepTextVO text = data.getContentText().toVO();
        applyAction( ticketPermissionInfo, ticket, reaStepData, text, action, args );
    }

    private int getEmpfangenActionForEmailFromSender( String senderAddress )
    {
        boolean isWhiteList = EMAIL_INTERNAL_IS_WHITELIST.get();
        ArrayList<Object> addressList = EMAIL_INTERNAL_ADDRESSES.get();
        for( Object addressOrDomainString : addressList )
        {
            if( addressOrDomainString != null )
            {
                String addressOrDomain = addressOrDomainString.toString();
                if( senderAddress.equalsIgnoreCase( addressOrDomain ) || //
                    senderAddress.toLowerCase().endsWith( addressOrDomain.toLowerCase() ) )
                {
                    return isWhiteList ? -9 : -23;
                }
            }
        }
        return isWhiteList ? -23 : -9;
    }

    /**
     * Update the data of a ticket after checking that the update is permitted for the current user.
     *
     * @param ticket to which the data is added
     * @param data the changed ticket data
     */
    public void updateTicketData_withChecks( OperationChangedTicket ticket, @Nonnull MutableTicketData data )
    {
        ActionCheckError error = this.actionChecker.checkAktionUpdateTicketData( ticket.createIntermediateTicketVO(), data );
        if( error != null )
        {
            throw HDErrors.createExceptionForCode( error );
        }
        updateTicketData( ticket, data );
    }

    /**
     * Update the data of a ticket and update the last editor attribute of the ticket unless only the annotation is
     * changed or the current user is the privileged account.
     *
     * @param ticket to which the data is added
     * @param ticketData the changed ticket data
     */
    public void updateTicketData( OperationChangedTicket ticket, @Nonnull MutableTicketData ticketData )
    {
        if( ticketData == null )
        {
            throw new IllegalArgumentException( "Ticket data must not be null." );
        }

        if( ticketData.isEmpty() )
        {
            // nothing to be done, this is not an error;
            return;
        }
        // For a new ticket, the intermediate state stands in for the old ticket.
        TicketVO ticketVO = ticket.getOldTicket().orElse( ticket.createIntermediateTicketVO() );

        // the resource of an authorized ticket can only be changed by escalation
        if( ticketData.containsKey( Tickets.FIELD_RESOURCE_GUID ) && !ticketVO.isInquiry() )
        {
            throw HDErrors.createIllegalTicketStateException(
                    "ResourceID of authorized ticket can be changed only by escalation." );
        }

        // The copy keeps later changes, and the extensions' view of the data, from reaching the
        // caller's object.
        ticketData = ticketData.copy();

        // Open, dispatched tickets check supporter mandatory fields against the new values merged
        // over the current ones.
        if( ticketVO.isOpenAndDispatched() )
        {
            //Pflichtfelder bei Supportern prüfen
            MutableTicketData combined = ticketData.copy();

            for( TicketField f : ticketVO.getIncludedFields() )
            {
                if( !combined.containsKey( f ) )
                {
                    combined.put( f, ticketVO.getValue( f ) );
                }
            }
            MandatoryFieldsManagerImpl.getInstance().checkMandatorySupporterValues( combined );
        }

        MutableTicketAttributes attributes = new MutableTicketAttributes();

        long newLastChanged = System.currentTimeMillis();

        attributes.put( Tickets.ATTRIBUTE_LAST_CHANGED, newLastChanged );

        // A change to the annotation alone does not update the last editor. The privileged account
        // is never set as last editor.
        boolean changeOnlyAnnotation = ticketData.getIncludedFields().equals( Collections.singleton( Tickets.FIELD_ANNOTATION ) );
        if( !changeOnlyAnnotation )
        {
            GUID currentUserID = getCurrentUserAccountOrThrowISE().getID();
            // bei nicht reiner Änderung der Annotation den letzten Bearbeiter setzen
            if( !UserManager.PRIVILEGED_ACCOUNT_ID.equals( currentUserID ))
            {
                attributes.put( Tickets.ATTRIBUTE_LAST_EDITOR_GUID, currentUserID );
            }
        }
        ticket.getNewTicketAttributes().putAll( attributes );
        ticket.getNewTicketData().putAll( ticketData );

        // notify extensions about the changed ticket data
        MutableTicketData finalTicketData = ticketData;
        ServerPluginManager.getInstance().get( UpdateTicketDataExtension.class ).stream()
                .sorted( ( f1, f2 ) -> Integer.compare( f1.getExecutionPriority(), f2.getExecutionPriority() ) )
                .forEach( ext -> ext.beforeWriteTicketData( ticket, this.operations, finalTicketData ) );
    }

    /**
     * Operations that need an acting user fail fast with an IllegalStateException when no user is
     * logged in.
     */
    public static UserAccount getCurrentUserAccountOrThrowISE() throws IllegalStateException
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account == null )
        {
            throw new IllegalStateException( "No user is logged in." );
        }
        return account;
    }

    public class TicketInnerOperationsImpl implements TicketSubOperations
    {

        private final TicketWriteDAO writeDAO;
        private final TicketReaderImpl reader;
        private final TicketSearchDataCache searchDataCache;

        public TicketInnerOperationsImpl( TicketWriteDAO writeDAO, TicketReaderImpl reader, TicketSearchDataCache searchDataCache )
        {
            this.writeDAO = writeDAO;
            this.reader = reader;
            this.searchDataCache = searchDataCache;
        }

        public void updateAttachmentFlagForTicket( int ticketID )
        {
            this.writeDAO.updateAttachmentFlagForTicketAndClearCache( ticketID );
        }

        @Override
        public List<ReaStepVO> getReaStepsForTicket( int ticketId, BundleStepsFilter stepsFilter )
        {
            TicketPermissionContext supporterAccess = TicketManipulatorInternal.this.permissionChecker
                    .getTicketPermissionInfo( ticketId );
            return this.reader.getReaStepsForTicket( ticketId, supporterAccess, stepsFilter );
        }

        public void onUnbundleClearBundleVisibleForTicket( int ticketId )
        {
            this.writeDAO.onUnbundleClearBundleVisibleForTicket( ticketId );
        }

        @Override
        public void applyAction( OperationChangedTicket ticket, MutableReaStepData reaStepData, ReaStepTextVO reaStepText,
                                 ActionVO action, ExtensionArguments extensionArgs )
        {
            TicketPermissionContext ticketPermissionInfo = getTicketPermissionContextFor( ticket );
            TicketManipulatorInternal.this.applyAction( ticketPermissionInfo, ticket, reaStepData, reaStepText, action, extensionArgs );
        }

        @Override
        public void applyActionWithChecks( OperationChangedTicket ticket, MutableReaStepData reaStepData, ReaStepTextVO reaStepText,
                                           ActionVO action, ExtensionArguments extensionArgs )
        {
            TicketManipulatorInternal.this.applyAction_withChecks( ticket, action, reaStepData, reaStepText, extensionArgs );
        }

        @Override
        public void applyActionEditReaStepText( OperationChangedTicket ticket, ExtensionArguments extensionArgs )
        {
            TicketPermissionContext ticketPermissionInfo = getTicketPermissionContextFor( ticket );
            TicketManipulatorInternal.this.updateReaStepText( ticketPermissionInfo, extensionArgs, ticket );
        }

        private TicketPermissionContext getTicketPermissionContextFor( OperationChangedTicket ticket )
        {
            TicketPermissionContext ticketPermissionInfo;
            // A new ticket has no stored permissions. The current user counts as owner only when
            // they match the owner field, and has no supporter rights.
            if( ticket.isNew() )
            {
                UserAccount userAccount = TicketManipulatorInternal.getCurrentUserAccountOrThrowISE();
                ticketPermissionInfo = new TicketPermissionContext( userAccount.getID().equals( ticket.getFieldValue( Tickets.FIELD_OWNER_GUID ) ),
                                                                    SupporterPermission.NONE, true );
            }
            else
            {
                ticketPermissionInfo = TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket.getTicketId() );
            }
            return ticketPermissionInfo;
        }

        public void clearCachedBundleTickets( int bunId )
        {
            ((TicketReadDAOCacheCleaner)TicketManipulatorInternal.this.readDAO).clearListOfTicketsInBundle( bunId );
        }

        @Override
        public void updateDeadlineExFlagInDatabase( int ticketID, boolean value )
        {
            this.writeDAO.updateDeadlineExFlag( ticketID, value );
        }

        @Override
        public void indexTicketTagDeadlineFailed( int ticketID )
        {
            this.searchDataCache.indexTicketTagDeadlineFailed( ticketID );
        }

        @Override
        public void updateTicketDataWithChecks( OperationChangedTicket ticket, MutableTicketData data )
        {
            TicketManipulatorInternal.this.updateTicketData_withChecks( ticket, data );
        }

    }

    /**
     * Retrieve the interface for sub-operations to be used in extension factories for
     * extended ticket operations.
     *
     * @return the interface providing additional services
     */
    public TicketSubOperations getSubOperations() {

        return this.operations;
    }

    /**
     * Modifies the text of a reastep given by {@link ExtensionArguments#EXTARG_CHANGED_REA_STEP}.
     *
     * The texts are compared after inlining the html code; nothing is done if the text did not change.
     *
     * @param ticketPermissionInfo the permission information for the ticket
     * @param args the arguments containing the changed reastep and its new text
     * @param operationTicket the ticket which contains the changed reastep
     */
    public void updateReaStepText( TicketPermissionContext ticketPermissionInfo,
                                   ExtensionArguments args, OperationChangedTicket operationTicket )
    {

        // get old reastep text
        ExtensionArguments.EditReastepTextActionExtensionData editReastepTextActionExtensionData =
                args.get( ExtensionArguments.EXTARG_CHANGED_REA_STEP );

        ReaStepTextVO originalText = this.readDAO.getReaStepText( editReastepTextActionExtensionData.getChangedReaStepID() );
        ReaStepTextVO changeReaStepContent = editReastepTextActionExtensionData.getChangeReaStepContent();

        // check if the text was altered
        String originalTextToCompare = null;
        if( originalText != null )
        {
            originalTextToCompare = originalText.getText();
            if( originalText.hasHtmlContent() )
            {
                originalTextToCompare = HtmlConverter.html2inlinedHtml( originalTextToCompare );
            }
            // a change between html and plain text also counts as change
            originalTextToCompare = (originalText.hasHtmlContent() ? "text/html:" : "text/plain:") + originalTextToCompare;
        }
        String changeReaStepTextToCompare = null;
        if( changeReaStepContent != null )
        {
            changeReaStepTextToCompare = changeReaStepContent.getText();
            if( changeReaStepContent.hasHtmlContent() )
            {
                changeReaStepTextToCompare = HtmlConverter.html2inlinedHtml( changeReaStepTextToCompare );
            }
            // a change between html and plain text also counts as change
            changeReaStepTextToCompare = (changeReaStepContent.hasHtmlContent() ? "text/html:" : "text/plain:") + changeReaStepTextToCompare;
        }

        // abort in case that no change was made
        if( Objects.equals( originalTextToCompare, changeReaStepTextToCompare ) )
        {
            HDLogger.debug( "[UpdateReaStepText] no change was made" );
            return;
        }

        MutableReaStepData reaStepData = new MutableReaStepData();
        ActionVO action = ActionManager.getInstance().get( -22 );

        // building the description
        ReaStepVO reaStep = this.readDAO.getReaStep( editReastepTextActionExtensionData.getChangedReaStepID() );
        String modifiedStepName = "";
        ActionVO actionVO = ActionManager.getInstance().get( reaStep.getActionID() );
        if( actionVO != null )
        {
            modifiedStepName = actionVO.getDisplayValue();
        }
        else
        {
            modifiedStepName = HelpDeskUserManager.MSG.getMsg( "helpdesk.server.reastep.text.previousstate.unknown" );
        }

        Format format = LocalizationImpl.getStaticInstance().getFormatInstance( 9 );
        String modifiedStepTimestamp = format.format( new Date( reaStep.getStartDate() ) );
        String changesText = HelpDeskUserManager.MSG.getMsg( "helpdesk.server.reastep.text.change", modifiedStepName, modifiedStepTimestamp );

        // save the description
        reaStepData.put( ReaStepVO.FIELD_DESC, changesText );
        reaStepData.put( ReaStepVO.FIELD_CHANGED_REASTEP, editReastepTextActionExtensionData.getChangedReaStepID() );

        // apply the action to the ticket that originally owns the reastep
        OperationChangedTicket targetTicket;
        // A step that moved by bundling gets its edit record on the ticket it originally belonged
        // to.
        if( reaStep.getBunID() != reaStep.getOrgBunID() )
        {
            targetTicket = operationTicket.getParentModel().changeExistingTicket( this.readDAO.getTicket( reaStep.getOrgBunID() ) );
        }
        else
        {
            targetTicket = operationTicket;
        }
        applyAction( ticketPermissionInfo, targetTicket, reaStepData, ReaStepTextVO.empty(), action, args );
    }

}
