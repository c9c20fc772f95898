/*
 * Serves one ticket step, addressed by a path whose second token is the ticket ID and whose
 * "stepId" token is the step ID. typeFor turns the step token into an Integer. handle then decodes
 * the ticket token, loads the step, confirms it belongs to that ticket and checks read permission.
 * It writes a JSON entry with the step text, the requested fields and, when the attachments plugin
 * is loaded, that step's attachments. A failed check ends in a ClientMessageException, except
 * missing read access, which sets a forbidden response and throws AccessDeniedException.
 */
package com.inet.helpdesk.webapi.ticket.step;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.data.step.AttachmentResponseData;
import com.inet.helpdesk.webapi.data.step.TicketStepDetailedEntryResponseData;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIAttachmentsHelper;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.GenericInfoHandler;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RequestHandler for a step to a ticket. The value of the path token is the ID of the step.
 */
@InternalApi
public class HelpDeskTicketStepIdHandler extends GenericInfoHandler<Integer, ReaStepVO>
{
    /**
     * name of the request attribute for inline images of the reastep. The images are included if the attribute is set
     */
    public static final String INLINE_REASTEP_IMAGES = "inlineImages";

    /**
     * Creates a new instance.
     */
    public HelpDeskTicketStepIdHandler()
    {
        // Name handed to the base handler for the path token whose value typeFor converts.
        super( "stepId" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer typeFor( String token )
    {
        try
        {
            return Integer.valueOf( token );
        }
        catch( NumberFormatException e )
        {
            // A token such as "abc", or a number outside the int range, becomes a localized client
            // message instead of a raw NumberFormatException.
            throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.step.idNotInteger", token )  );
        }
    }


    /**
     * Returns the key of the help page.
     * @return the help page key
     */
    public String getHelpPageKey()
    {
        return "webapi.ticket.id.step.id";
    }
    
    @Override
    public ReaStepVO handle( HttpServletRequest request, HttpServletResponse response, Integer stepId,
                                        List<String> pathTokens, boolean isDocumentationView ) throws IOException
    {
        // The ticket ID is not passed in as a parameter, so it is read again from the full path
        // info.
        List<String> parsedPath = PathTokenizer.convertPathToTokens( request.getPathInfo() );
        // Index 1 must hold the ticket token, so a path with fewer than two tokens cannot name a
        // ticket.
        if( parsedPath.size() < 2 )
        {
            throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.notATicketId", request.getPathInfo()  ));
        }
        String ticketIdToken = parsedPath.get( 1 );
        // The request attribute set by setRequestRequiresEncodedTicketId decides whether
        // decodeTicketID accepts only the encoded form of the ID.
        boolean requestRequiresEncodedTicketId = HelpDeskWebAPIHelper.requestRequiresEncodedTicketId();
        int ticketId = Tickets.decodeTicketID( ticketIdToken, requestRequiresEncodedTicketId );
        // decodeTicketID signals a token it could not decode with -1.
        if (ticketId == -1)
        {
            throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.notATicketId", ticketIdToken ));
        }

        ReaStepVO vo = TicketManager.getReader().getReaStep( stepId );
        if( vo == null )
        {
            throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.step.notAStepId", stepId ));
        }

        // ensure that the reastep and the ticket ID are from the same ticket
        if( vo.getOrgBunID() != ticketId )
        {
            throw new ClientMessageException(HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.step.idNotForTicket", stepId, ticketIdToken ));
        }

        // This runs only after the step is known to exist and to match the ticket, so an unknown
        // step ID gets the not-a-step message rather than a forbidden response.
        HelpDeskWebAPIHelper.checkReaStepReadAccessOrThrow( stepId, response );

        // Without a "fields" parameter, the consumer fills the list with every attribute and field
        // key of this step. The privileged account and requests with no current user skip the
        // consumer and get an empty list.
        List<String> requestedFields = HelpDeskWebAPIHelper.getRequestedFields( request, result -> {
            result.addAll( vo.getIncludedAttributes().parallelStream().map( ReaStepAttribute::getKey ).collect( Collectors.toList() ) );
            result.addAll( vo.getIncludedFields().parallelStream().map( ReaStepField::getKey ).collect( Collectors.toList() ) );
        } );

        ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText( stepId );

        // Stays null when the attachments plugin is not loaded, and that null is passed on to the
        // response data.
        List<AttachmentResponseData> attachments = null;
        if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
        {
            attachments = HelpDeskWebAPIAttachmentsHelper.getAttachmentResponseDataForTicket( ticketId );
            // The helper returns the attachments of the whole ticket, so entries whose step ID
            // differs from this step are dropped.
            attachments.removeIf( d -> {
                return d.getStepId().intValue() != vo.getID();
            } );
        }

        // Inline images are included when the request carries the INLINE_REASTEP_IMAGES attribute
        // with any non-null value.
        ResponseWriter.json( response, TicketStepDetailedEntryResponseData.from( vo, reaStepText, (request.getAttribute( INLINE_REASTEP_IMAGES ) != null), requestedFields, attachments ) );
        return vo;
    }
}
