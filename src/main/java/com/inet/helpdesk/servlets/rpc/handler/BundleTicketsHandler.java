/*
 * Implements the remote BundleTickets interface by merging a comma-separated list of sub tickets
 * into a master ticket through a TicketManipulator. The manipulator can be injected with
 * setManipulator; otherwise TicketManager supplies it on the first call, and it is kept for later
 * calls.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.shared.communication.BundleTickets;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Implementation of {@link BundleTickets}
 */
public class BundleTicketsHandler extends ProxyPacketHandler implements BundleTickets {

    protected static final String BUNDLE_UPDATE =
            "UPDATE tblBuendel SET Indiziert = 0, subAuftraege = 1, Bearbeiter = ?, LastEditorID = ?, BearbeitungsDatum = ?, Anlagen = ? WHERE BunID = ?";

    protected static final String REA_RESULTSET = "SELECT * FROM tblRealisierung WHERE 1=0";

    private TicketManipulator manipulator;

    /**
     * @param manipulator set a {@link TicketManipulator}
     */
    void setManipulator( TicketManipulator manipulator )
    {
        this.manipulator = manipulator;
    }

    @Override
    public void executeBundlingTickets( Integer masterTicket, String subTickets, boolean attFlag, Integer sessionId )
            throws IOException
    {
        // Lazy lookup, so an instance set through setManipulator beforehand is kept.
        if (manipulator == null) {
            manipulator = TicketManager.getManipulator();
        }

        // Example: " 12, 15 ,7" yields [12, 15, 7]. An empty or non-numeric entry throws
        // NumberFormatException out of this method.
        List<Integer> slaveTicketIDs = Arrays.stream(subTickets.split(","))
                .map(subTicket -> Integer.valueOf(subTicket.trim())).collect(Collectors.toList());

        manipulator.bundleTickets(masterTicket, slaveTicketIDs);
    }

    @Override
    public Class<?> getRemoteInterface() {
        return BundleTickets.class;
    }
}
