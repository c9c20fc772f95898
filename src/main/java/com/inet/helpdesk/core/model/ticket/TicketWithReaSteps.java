package com.inet.helpdesk.core.model.ticket;

import java.util.List;

/**
 * One ticket of a {@link TicketIterator} together with its rea steps and the names of its attachments.
 */
public class TicketWithReaSteps
{

    private final Ticket        ticket;

    private final List<ReaStep> reaSteps;

    private final List<String>  attachments;

    /**
     * @param ticket the ticket
     * @param reaSteps the rea steps of the ticket
     * @param attachments the attachments of the ticket
     */
    public TicketWithReaSteps( Ticket ticket, List<ReaStep> reaSteps, List<String> attachments )
    {
        this.ticket = ticket;
        this.reaSteps = reaSteps;
        this.attachments = attachments;
    }

    /**
     * @return the ticket
     */
    public Ticket getTicket()
    {
        return ticket;
    }

    /**
     * @return the rea steps of the ticket
     */
    public List<ReaStep> getReaSteps()
    {
        return reaSteps;
    }

    /**
     * @return the attachments of the ticket
     */
    public List<String> getAttachments()
    {
        return attachments;
    }
}
