package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used to fetch additional ticket data on the server
 *
 */
public class ReportingTicketFunctions implements UserDefinedFunction {

    /**
     * Fetches the respective <code>ReaStepId</code>s of a ticket
     *
     * @param ticketID
     *            the respective ticket id
     * @return the ids of all <code>ReaStep</code>s for this ticket that end users may see
     * @throws ServerDataException if the query fails
     */
    public static Integer[] getReaStepIDs( Integer ticketID ) throws ServerDataException {
        TicketDataConnector tdc = ServerPluginManager.getInstance().getSingleInstance( TicketDataConnector.class );

        // Steps are read in end user context, so only steps visible to end users are listed.
        List<ReaStep> reaSteps = tdc.getReaSteps( ContextType.enduser, ticketID );

        Iterator<ReaStep> iterator = reaSteps.iterator();

        ArrayList<Integer> ids = new ArrayList<Integer>();
        while( iterator.hasNext() ) {
            ReaStep step = iterator.next();
            ids.add( step.getReaStepId() );
        }

        // Keeps the step order returned by the connector; a ticket without steps gives an empty
        // array.
        return ids.toArray( new Integer[ids.size()] );
    }

}
