package com.inet.helpdesk.core.data;

/**
 * Exception class that wraps any non-HelpDesk exceptions thrown during the execution of ServerData tasks
 */
public class ServerDataException extends Exception
{
    /**
     * Fixed serial version, so the exception can be serialized without a computed id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Standard Konstruktor
     * 
     * @param cause Exception, that causes this exception
     */
    public ServerDataException( Exception cause )
    {
        // Keeps the wrapped exception as cause, so its message and stack trace stay reachable.
        super( cause );
    }

    /**
     * Constructor.
     * 
     * @param message message
     * @param cause cause of the exception
     */
    public ServerDataException( String message, Exception cause )
    {
        // The message describes the failing task, while the cause holds the original error.
        super( message, cause );
    }
}
