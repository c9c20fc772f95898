package com.inet.helpdesk.core.data;

import com.inet.plugin.veto.VetoStatus;

/**
 * Contains additional method that are required by the {@link HDServerConnector} but could not be directly called from
 * the connector, because they would cause dependencies on helpdeskserver.jar.
 */
public interface ServerInitializerStatus
{
    /**
     * @return Aktuelles Veto für den Server.
     */
    public VetoStatus getCurrentVeto();

    /**
     * Interrupts execution of server-status thread.
     */
    public void interruptExecution();

    /**
     * @return Port, with which the server currently can be reached.
     */
    public int getKonnektorPort();
}
