/*
 * Connects the web API to the attachments plugin in both directions.
 * addAttachmentsToExtensionArguments pairs each attachment description with the multipart part
 * named "attachment" plus its index. It wraps each part as a LargeContent that reads the part when
 * asked for its stream, and stores the batch under EXTARG_ATTACHMENTS.
 * getAttachmentResponseDataForTicket reads the attachment rows of one ticket and maps each to a
 * response entry. HelpDeskWebAPIHelper and HelpDeskTicketStepIdHandler call in only once the
 * attachments plugin is loaded.
 */
package com.inet.helpdesk.webapi.util;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.webapi.data.step.AttachmentResponseData;
import com.inet.http.upload.AttachmentDescription;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Helper methods to use the attachment plugin
 * @see AttachmentsServerPlugin
 */
public class HelpDeskWebAPIAttachmentsHelper
{

    /**
     * Adds the uploaded data to the extension arguments to be forwarded to ticket "add" or "update" event
     * @param extensionArgs the extension arguments, which should be forwarded to the ticket creation or update process.
     * @param request the request object
     * @param attachments a list of entries describing the uploaded attachments
     */
    public static void addAttachmentsToExtensionArguments( ExtensionArguments extensionArgs, HttpServletRequest request, List<AttachmentDescription> attachments )
    {
        // A null list means nothing was uploaded, and the extension arguments are left untouched.
        if( attachments == null )
        {
            return;
        }
        // The counter advances for every description, even when its part is missing or fails, so
        // the n-th description always pairs with the part named "attachment" plus n. For example,
        // the third description reads "attachment2".
        int attachmentCounter = 0;
        List<LargeContent> attachmentsWithData = new ArrayList<>();
        for( AttachmentDescription attachmentConfig : attachments )
        {
            try
            {
                Part part = request.getPart( "attachment" + (attachmentCounter++) );
                if( part == null )
                {
                    // A description without a matching part is skipped without a log entry.
                    continue;
                }

                // The part's stream is opened only when getStream is called. An error there is
                // logged and yields null instead of propagating.
                LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider()
                {
                    @Override
                    public InputStream getStream()
                    {
                        try
                        {
                            return part.getInputStream();
                        }
                        catch( Exception e )
                        {
                            LogManager.getApplicationLogger().error( e );
                            return null;
                        }
                    }

                    @Override
                    public long getSize()
                    {
                        return part.getSize();
                    }
                } );
                // The description's type is converted to the upload AttachmentType by the
                // constant's name.
                lc.setContentType( AttachmentType.valueOf( attachmentConfig.getAttachmentType().toString() ) );
                lc.setLastModified( attachmentConfig.getLastModified() );
                lc.setName( attachmentConfig.getName() );
                attachmentsWithData.add( lc );
            }
            catch( IOException | IllegalStateException | ServletException e )
            {
                // A failing part is logged, and the loop goes on with the next description.
                LogManager.getApplicationLogger().error( e );
            }
        }

        // The argument is set only when at least one part was read, so an upload with no matching
        // parts leaves the extension arguments unchanged.
        if( attachmentsWithData.size() > 0 )
        {
            extensionArgs.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData( attachmentsWithData ) );
        }
    }

    /**
     * 
     * Get the list of meta data for ticket attachments.
     * @param ticketId the ID of the ticket for which the attachments are queried
     * @return a list of attachment response entries
     */
    public static List<AttachmentResponseData> getAttachmentResponseDataForTicket( int ticketId )
    {
        // The service is looked up from the plugin manager on each call.
        AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
        try
        {
            // The query covers the single ticket as a TicketAttachment owner. Only the map's keys
            // are used afterwards, and the file rows are ignored.
            Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataFor = attachmentService.getFullAttachmentDataFor( AttachmentOwnerType.TicketAttachment, Arrays.asList( ticketId ) );
            // Each row becomes one entry holding its step ID, file name, length, last-modified
            // value, the client path built from its attachment key, and its embedded flag.
            return fullAttachmentDataFor.keySet()
                                        .stream()
                                        .map( e -> new AttachmentResponseData( e.getStepId(), e.getFileName(), e.getFileLength(), e.getLastModified(),
                                                AttachmentFilePathBuilder.getRestfulPathForClient( e.getAttachmentKey() ), e.isEmbedded() ) )
                                        .collect( Collectors.toList() );
        }
        catch( SQLException e )
        {
            LogManager.getApplicationLogger().error( e );
        }
        // After a logged SQLException the caller gets an empty list instead of an exception.
        return Collections.emptyList();
    }
}
