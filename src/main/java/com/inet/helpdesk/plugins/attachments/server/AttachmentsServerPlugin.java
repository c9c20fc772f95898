package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketAttachmentsDuplicatorExtension;
import com.inet.helpdesk.core.data.TicketDeletionMaintenanceListener;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateReaStepTextExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The attachments plug-in: files of ticket steps and autotexts. Registers the {@link AttachmentService}, the
 * {@link AttachmentDuplicator} (also as {@link TicketAttachmentsDuplicatorExtension}), the
 * {@link ExternalImageAttachmentAdder}, a {@link TicketDeletionMaintenanceListener} that deletes the attachments of
 * deleted tickets and the extension of action -22 that changes the text of a step.
 */
@PluginInfo( id = AttachmentsServerPlugin.PLUGIN_ID, dependencies = "helpdesk", version = "21.10.280" )
public class AttachmentsServerPlugin implements ServerPlugin
{
    /**
     * The id of this plug-in
     */
    public static final String                                        PLUGIN_ID          = "attachments";

    /**
     * The files uploaded with a new ticket or action, to be stored as attachments of the new step.
     */
    public static final ExtensionArguments.ExtArg<AddAttachmentsExtensionData> EXTARG_ATTACHMENTS = new ExtensionArguments.ExtArg<AddAttachmentsExtensionData>()
    {
        @Override
        public String getKey()
        {
            return "ticketextension.attachments";
        }

        @Override
        public Class<AddAttachmentsExtensionData> getValueType()
        {
            return AddAttachmentsExtensionData.class;
        }

        @Override
        public String toJson( AddAttachmentsExtensionData value )
        {
            // the uploaded files are streams
            throw new UnsupportedOperationException();
        }

        @Override
        public AddAttachmentsExtensionData fromJson( String jsonData )
        {
            // Not readable from JSON either, so the argument is only passed as an object within
            // the server.
            throw new UnsupportedOperationException();
        }

        @Override
        public AddAttachmentsExtensionData copyValue( AddAttachmentsExtensionData value )
        {
            // Returns the same instance, since the uploaded streams can not be copied and may be
            // read only once.
            return value;
        }
    };

    /**
     * Also used by AttachmentDuplicator.
     */
    static final Logger                                               LOGGER             = LogManager.getLogger( "Attachments" );

    @Override
    public void preInit( ServerPluginDescription description )
    {
        // nothing to prepare
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        AttachmentService service = new AttachmentService();
        // The duplicator and the adder share this one service.
        AttachmentDuplicator duplicator = new AttachmentDuplicator( service );
        spm.register( AttachmentService.class, service );
        spm.register( AttachmentDuplicator.class, duplicator );
        // The same instance is registered under both types.
        spm.register( TicketAttachmentsDuplicatorExtension.class, duplicator );
        ExternalImageAttachmentAdder adder = new ExternalImageAttachmentAdder( service );
        spm.register( ExternalImageAttachmentAdder.class, adder );
        // the files uploaded with a new ticket or action (EXTARG_ATTACHMENTS) go to its new step
        spm.register( CreateTicketExtensionFactory.class, ( ticket, arguments, ticketData ) -> arguments.get( EXTARG_ATTACHMENTS ) == null ? null
                        : new CreateTicketExtension() {
                            @Override
                            public void beforeCreate( OperationChangedTicket changedTicket, OperationNewReaStep finalReaStep, TicketSubOperations subOperations )
                            {
                                // Runs only if files were uploaded; otherwise the factory returns
                                // no extension.
                                addAfterWrite( adder, changedTicket, finalReaStep, arguments.get( EXTARG_ATTACHMENTS ) );
                            }
                        } );
        // a new ticket's own actions (e.g. its authorization) get the arguments of the creation too
        spm.register( TicketActionExtensionFactory.class, ( ticket, actionID, arguments, reaStepData ) -> ticket.isNew() || arguments.get( EXTARG_ATTACHMENTS ) == null ? null
                        : new TicketActionExtension() {
                            @Override
                            public void extendTicketAction( ActionVO action, OperationChangedTicket changedTicket, OperationNewReaStep newReaStep, TicketSubOperations subOperations )
                            {
                                // Not for a new ticket: the creation extension above already
                                // stores its files, which would otherwise be stored twice.
                                addAfterWrite( adder, changedTicket, newReaStep, arguments.get( EXTARG_ATTACHMENTS ) );
                            }
                        } );
        // with this plug-in loaded the helpdesk's own factory leaves action -22 (edit step text) to it
        spm.register( TicketActionExtensionFactory.class, ( ticket, actionID, arguments, step ) -> actionID == -22
                        ? new UpdateReaStepTextExtensionFactory.UpdateReaStepTextExtension( arguments ) : null );
        // Each row is deleted on its own, so a stored file shared with other attachments stays
        // until its last row is gone. A failure stops the remaining deletions and is thrown as
        // ServerDataException.
        spm.register( TicketDeletionMaintenanceListener.class, deletedTicketIDs -> {
            try
            {
                for( AttachmentRow row : service.getFullAttachmentDataFor( AttachmentOwnerType.TicketAttachment, deletedTicketIDs ).keySet() )
                {
                    service.deleteAttachment( row.getType(), row.getOwnerId(), row.getStepId(), row.getFileName() );
                }
            }
            catch( SQLException | IOException e )
            {
                throw new ServerDataException( e );
            }
        } );
    }

    /**
     * Marks the ticket as having attachments and stores the files as attachments of the step once the ticket is written.
     */
    private static void addAfterWrite( ExternalImageAttachmentAdder adder, OperationChangedTicket ticket, OperationNewReaStep step, AddAttachmentsExtensionData data )
    {
        // Set before the write, so it is written with the ticket.
        ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_ATTACHMENTS, Boolean.TRUE );
        // Runs after the write, so the ticket and step ids read here are those of the written
        // ticket and step.
        ticket.getAfterWriteOperations().add( () -> {
            for( LargeContent file : data.getAttachments() )
            {
                try
                {
                    adder.addAttachment( AttachmentOwnerType.TicketAttachment, ticket.getTicketId(), step.getReaStepId(), file );
                }
                catch( IOException | SQLException e )
                {
                    // A failed file is logged and the others are still stored. The ticket stays
                    // marked as having attachments.
                    LOGGER.error( e );
                }
            }
        } );
    }

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // no help pages
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // everything is registered in registerExtension
    }

    @Override
    public void restart()
    {
        // nothing to restart
    }

    @Override
    public void reset()
    {
        // nothing to stop
    }

    @Override
    public ApplicationDescription getApplicationDescription()
    {
        return null;
    }
}
