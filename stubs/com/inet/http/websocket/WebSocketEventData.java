// Stand-in for the platform's com.inet.http.websocket.WebSocketEventData, written from its callers in this tree.
package com.inet.http.websocket;

/**
 * An event that the server sends to a web socket client.
 */
public class WebSocketEventData
{
    private final String event;

    private final Object data;

    /**
     * @param event the name of the event
     * @param data the data of the event, sent as JSON
     */
    public WebSocketEventData( String event, Object data )
    {
        this.event = event;
        this.data = data;
    }
}
