package com.inet.helpdesk.plugin;

import com.inet.annotations.JsonData;
import com.inet.plugin.client.ClientPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * REST response for start information.
 */
@JsonData
public class StartInfoResponse {

    private String userName;

    private String frameTitle;

    private ArrayList<ClientPlugin> clientPlugins;

    /**
     * The command corresponding to the start info
     */
    public static final String COMMAND = "StartInfo";

    /**
     * Needed by the JSON data mapper, which fills the fields directly.
     */
    @SuppressWarnings( "unused" )
    private StartInfoResponse() {
        //for data mapper
    }

    /**
     * Creates a new response.
     *
     * @param userName name of the user, must not be null
     * @param clientPlugins a list of plugin information, must not be null
     * @throws IllegalArgumentException if an argument is null
     */
    public StartInfoResponse( String userName, ArrayList<ClientPlugin> clientPlugins ) throws IllegalArgumentException {
        // Null is rejected for both arguments; the frame title is optional and set afterwards.
        if( userName == null || clientPlugins == null ) {
            throw new IllegalArgumentException( "Argument is null" );
        }

        this.userName = userName;
        this.clientPlugins = clientPlugins;
    }

    /**
     * Returns the user name.
     *
     * @return the name of user
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Gives the client plugins.
     *
     * @return The client plugin list
     */
    public List<ClientPlugin> getClientPlugins() {
        // Returns the stored list itself, so callers can change it.
        return clientPlugins;
    }

    /**
     * Return the frame title sent by server.
     * 
     * @return frame title
     */
    public String getFrameTitle() {
        return frameTitle;
    }

    /**
     * Sets the frame title as configured on server side.
     * 
     * @param frameTitle frame title
     */
    public void setFrameTitle( String frameTitle ) {
        this.frameTitle = frameTitle;
    }

}
