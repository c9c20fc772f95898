package com.inet.helpdesk.shared.model.user;

import com.inet.annotations.JsonData;

import java.sql.Timestamp;
import java.util.Set;

/**
 * The answer to the client's request for the current user: the user, the permissions, the actions
 * allowed and the stored client properties.
 */
@JsonData
public class CurrentUserResponse
{
    private User         user;

    private boolean      dispatcher;

    /**
     * A bit set of permissions, sent as one int.
     */
    private int          permissions;

    /**
     * Held as given; the set is not copied.
     */
    private Set<Integer> allowedActions;

    /** the client properties in the properties file form */
    private byte[]       properties;

    /**
     * The time the user was changed last, letting the client tell whether its data is current.
     */
    private Timestamp    lastModified;

    /**
     * @param user the user
     */
    public void setUser( User user )
    {
        this.user = user;
    }

    /**
     * @param dispatcher true if the user is a dispatcher
     */
    public void setDispatcher( boolean dispatcher )
    {
        this.dispatcher = dispatcher;
    }

    /**
     * @param permissions the permission bits
     */
    public void setPermissions( int permissions )
    {
        this.permissions = permissions;
    }

    /**
     * @param allowedActions the ids of the actions the user may take
     */
    public void setAllowedActions( Set<Integer> allowedActions )
    {
        // The set is kept, not copied, so later changes to it show in the response.
        this.allowedActions = allowedActions;
    }

    /**
     * @param properties the client properties in the properties file form
     */
    public void setProperties( byte[] properties )
    {
        // The bytes are meant for UtilityFunctions.loadConfigProperties, which gives null for null
        // or empty bytes.
        this.properties = properties;
    }

    /**
     * @param lastModified the time the user was changed last
     */
    public void setLastModified( Timestamp lastModified )
    {
        this.lastModified = lastModified;
    }
}
