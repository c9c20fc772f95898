package com.inet.helpdesk.core.ticketmanager.timeline;

import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * Represents a handler for the generated ticket timeline
 * 
 *
 */
public interface TimelineDataHandler
{
    
    /**
     * This constant is implicitly static and final because it is declared on an interface.
     */
    public final int MINUTES_PER_CYCLE = 10;

    /**
     * fetches the deadline data for one ticket
     * 
     * @param ticketId the ticket id
     * @return the deadline timeline data, null if no deadline data exists
     */
    public TicketTimelineInformations getDeadlineData( int ticketId );

    /**
     * fetches the escalation data for one ticket
     * 
     * @param ticketId the ticket id
     * @return the escalation timeline data, null if no escalation data exists
     */
    public TicketTimelineInformations getEscalationData( int ticketId );

    /**
     * validates the saved non working hours entries
     */
    public void validateNonWorkingPeriods();

    /**
     * the update counter is incremented each time the meta data like sla settings really changed
     * 
     * @return the update counter
     */
    public int getMetaDataChangeCount();

    /**
     * fetches the escalation and deadline data for a number of tickets
     * 
     * @param ticketId the array with ticket ids
     * @return the list of TicketTimelineInformations, null if an error occured
     */
    public ArrayList<TicketTimelineInformations> getTimelinesFor( int[] ticketId );

    /**
     * Checks all deadline cycles and executions if something changed and stores the changes.
     * 
     * @param con the used connection, null to load a new connection
     */
    public void checkDeadlineDataForExecutions( Connection con );

    /**
     * Checks all escalation cycles and executions if something changed and stores the changes.
     * 
     * @param con the used connection, null to load a new connection
     */
    public void checkEscalationDataForExecutions( Connection con );

    /**
     * gets the escalation (reaction)time for a ticket priority
     * 
     * @param priorityId
     * @return the escalation reaction time in minutes
     */
    public double getPriorityEscalationTime( Integer priorityId );

    /**
     * Returns a list of PeriodOfTime entries
     * 
     * @param resourceId the id of the resource
     * 
     * @return a list of PeriodOfTime entries
     */
    public ArrayList<PeriodOfTime> getResourceAttendanceTimes( Integer resourceId );

    /**
     * resets all escalation data by deleting all DB entries
     */
    public void resetEscalationData();

    /**
     * resets all deadline data by deleting all DB entries
     */
    public void resetDeadlineData();

}
