package com.inet.helpdesk.core.data;

import com.inet.plugin.ServerPluginManager;

/**
 * Interface to react on {@link Workflow Workflows} being executed.
 */
public interface WorkflowListener
{
    /**
     * Called whenever a workflow is started for a ticket.
     *
     * @param ticketId the id of the ticket affected by this workflow
     * @param workflowId the id of this workflow
     */
    public void workflowStarted( int ticketId, int workflowId );

    /**
     * Send a notification that a workflow is started for some ticket to all plugins extending this interface.
     *
     * @param ticketId the id of the ticket affected by this workflow
     * @param workflowId the id of this workflow
     */
    public static void sendWorkflowStarted( int ticketId, int workflowId )
    {
        // Every registered listener is called in turn on the caller's thread; an exception thrown
        // by one listener aborts the loop, so later listeners are not notified.
        ServerPluginManager.getInstance().get( WorkflowListener.class ).forEach( l -> l.workflowStarted( ticketId, workflowId ) );
    }
}
