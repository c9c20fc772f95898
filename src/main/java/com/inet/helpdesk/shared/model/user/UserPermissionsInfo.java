package com.inet.helpdesk.shared.model.user;

import com.inet.annotations.JsonData;

/**
 * A class which hold all permissions of an user. The Server will set the permissions, the client will parse the
 * permissions to act correcly.
 */
@JsonData
@Deprecated
// this class is old outdated and only for backward compatibility at the moment
public class UserPermissionsInfo
{
    /**
     * options
     */
    public static final int RECHT_OPTIONEN = 1;

    /**
     * wissenshelper
     */
    public static final int RECHT_WISSEN = 2;

    /**
     * bestandsmanager
     */
    public static final int RECHT_BESTANDMAN = 4;

    /**
     * users
     */
    public static final int RECHT_USERS = 8;

    /**
     * report
     */
    public static final int RECHT_BERICHTE = 16;

    /**
     * wissenshelper - private helpset
     */
    public static final int RECHT_WISSEN_PRIVAT = 32;

    /**
     * wissenshelper - delete helpset
     */
    public static final int RECHT_WISSEN_LOESCHEN = 64;

    /**
     * asset manager - read only
     */
    public static final int RECHT_BESTAND_NUR_LESEN = 256;

    /**
     * dispocenter - no write
     */
    public static final int RECHT_DISP_NO_BEARB = 512;

    /**
     * dispocenter - no read
     */
    public static final int RECHT_DISP_NO_LESEN = 1024;

    /**
     * itil permission : definition
     */
    public static final int RECHT_ITIL_DEFINITION = 2048;

    /**
     * itil permission : predecessor of another ticket
     */
    public static final int RECHT_ITIL_PRODECTED = 4096;

    /**
     * Spezial/anonymous user (form generation user)
     */
    public static final int RECHT_SPEZIAL_USER = 8192;

    /**
     * itil permission : linking
     */
    public static final int RECHT_ITIL_LINKING = 16384;

    /**
     * free linking permission
     */
    public static final int RECHT_FREE_LINKING = 32768;

    /**
     * userright for performing "All Actions" on Tickets
     */
    public static final int RECHT_ALLE_AKTIONEN = 65536;

    /**
     * wissenshelper - all locations
     */
    public static final int RECHT_WISSEN_ALLEORTE = 131072;

    /**
     * ticketTemplates
     */
    public static final int RECHT_VORLAGEN = 262144;

    /**
     * Right to read all Tickets not just the ones assigned to the logged users resources
     */
    public static final int RECHT_ALL_TICKETS_READ = 524288;

    /**
     * Right to write/create all Tickets not just the ones assigned to the logged users resources
     */
    public static final int RECHT_ALL_TICKETS_WRITE = 1048576;

    /**
     * Permission to use the server administration
     */
    public static final int RECHT_SERVERVERWALTUNG = 2097152;

    /**
     * The complete mask for all permissions that a named user can have. (If one of these bits is set, it is a named
     * user)
     */
    public static final int NAMED_USER_PATTERN = 1968253;

    /**
     * Starts with no permission bits, so isNamedUser depends only on the two flags until this is
     * set.
     */
    private int permissions = 0;

    private boolean dispatcher = false;

    private boolean resourceMember = false;

    public UserPermissionsInfo()
    {
        // default constructor
    }

    /**
     * @param dispatcher
     */
    public void setDispatcher( boolean dispatcher )
    {
        this.dispatcher = dispatcher;
    }

    /**
     * @param permissions
     */
    public void setPermissions( int permissions )
    {
        this.permissions = permissions;
    }

    /**
     * @return permission bits
     */
    public int getPermissions()
    {
        return permissions;
    }

    /**
     * true if the user is dispatcher, but not assigned to a resource
     * 
     * @return a boolean
     */
    public boolean isDispatcher()
    {
        return dispatcher;
    }

    /**
     * @param bits
     * @return true if the permission field in this object matches all bits.
     */
    public boolean hasPermissons( int bits )
    {
        return ( permissions & bits ) == bits;
    }

    /**
     * true if the user is assigned to one ore more resources (so he has to process tickets)
     * 
     * @param resourceMember
     */
    public void setResourceMember( boolean resourceMember )
    {
        this.resourceMember = resourceMember;
    }

    /**
     * true if the user is assigned to one ore more resources (so he has to process tickets)
     * 
     * @return true, if is resource member
     */
    public boolean isResourceMember()
    {
        return resourceMember;
    }

    /**
     * A named user is user who can do something more than creating a ticket.
     * 
     * @return if user is a named user
     */
    public boolean isNamedUser()
    {
        return dispatcher || resourceMember || ( permissions & NAMED_USER_PATTERN ) > 0;
    }

}
