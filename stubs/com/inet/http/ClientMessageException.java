// Stand-in for the platform's com.inet.http.ClientMessageException, written from its callers in this tree.
package com.inet.http;

/**
 * An error whose message is meant for the user of the client.
 */
public class ClientMessageException extends RuntimeException
{
    /**
     * @param message the message for the user
     */
    public ClientMessageException( String message )
    {
        super( message );
    }
}
