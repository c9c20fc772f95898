// Stand-in for the platform's com.inet.plugin.veto.VetoStatus, written from its callers in this tree.
package com.inet.plugin.veto;

/**
 * A snapshot of the current veto.
 */
public class VetoStatus
{
    private final String message;

    private final int    percentage;

    /**
     * @param message the message for the user
     * @param percentage the progress in percent
     */
    public VetoStatus( String message, int percentage )
    {
        this.message = message;
        this.percentage = percentage;
    }

    /**
     * @return the message for the user
     */
    public String getMessage()
    {
        return message;
    }
}
