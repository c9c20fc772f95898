/*
 * Lists all steps of a ticket as JSON, with the ticket ID arriving as this handler's path value.
 * Read access is checked before any step is loaded. An optional "since" parameter removes steps
 * that ended earlier. The constructor registers HelpDeskTicketStepIdHandler as the generic handler
 * below "steps", which resolves a further step ID token.
 */
package com.inet.helpdesk.webapi.ticket.step;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.webapi.data.step.TicketStepEntryResponseData;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.logging.LogManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandlerGenericBase;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for all ticket steps of a ticket.
 */
@InternalApi
public class HelpDeskTicketStepsHandler extends RequestHandlerGenericBase<Integer, List<ReaStepVO>, Integer>
{
    public static final String         STEPS_REQUEST_HANDLER_NAME = "steps";

    /**
     * Creates a new instance.
     */
    public HelpDeskTicketStepsHandler()
    {
        super( STEPS_REQUEST_HANDLER_NAME );
        setGenericRequestHandler( new HelpDeskTicketStepIdHandler() );
    }

    /**
     * Returns the key of the help page.
     * @return the help page key
     */
    public String getHelpPageKey()
    {
        return "webapi.ticket.id.steps";
    }

    /**
     * {@inheritDoc}
     * 
     * @throws IOException
     */
    @Override
    public List<ReaStepVO> handle( HttpServletRequest request, HttpServletResponse response, Integer ticketId,
                                   List<String> pathTokens, boolean isDocumentationView ) throws IOException
    {
        // A user without read access gets a forbidden response and an AccessDeniedException before
        // any step is read.
        HelpDeskWebAPIHelper.checkTicketReadAccessOrThrow( ticketId, response );

        List<ReaStepVO> steps = TicketManager.getReader().getReaStepsForTicket( ticketId, null );
        String sinceParameter = request.getParameter( "since" );
        if( sinceParameter != null )
        {
            try
            {
                long since = Long.parseLong( sinceParameter );
                // Only steps whose end date is strictly before since are removed: with since=1000,
                // a step ending at 999 is dropped and one ending at 1000 stays.
                steps.removeIf( r -> r.getEndDate() < since );
            }
            catch( NumberFormatException e )
            {
                // An unparsable value is only logged, and the unfiltered list is still written and
                // returned.
                LogManager.getApplicationLogger().error( "The given 'since' parameter can not be parsed: " + sinceParameter );
            }
        }
        ResponseWriter.json( response, TicketStepEntryResponseData.from( steps ) );
        return steps;
    }
}
