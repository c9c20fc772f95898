package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.utils.SecurityUtils;

import java.util.HashMap;

/**
 * Simple structure for a LDAP Config as {@link HashMap} for gson serilalisation
 *
 */
@JsonData
public class LdapConnectionInfo extends HashMap<String, String>
{

    /**
     * No-argument constructor used by JSON deserialisation; the resulting entry has no "name" key.
     */
    private LdapConnectionInfo()
    {

    }

    /**
     * Constructor
     * 
     * @param name the name of the config
     */
    public LdapConnectionInfo( String name )
    {
        // All fields live as string map entries so the object serialises as a plain JSON object.
        put( "name", name );
    }

    /**
     * Returns the status of this ldap interface
     *
     * @return the status
     */
    public DatabaseConfigInfo.Status getStatus()
    {
        // A missing status is stored as Unknown on read, so this getter changes the map the first
        // time it is called.
        if( get( "status" ) == null )
        {
            put( "status", DatabaseConfigInfo.Status.Unknown.name() );
        }
        // An unknown stored string makes valueOf throw IllegalArgumentException.
        return DatabaseConfigInfo.Status.valueOf( get( "status" ) );
    }

    /**
     * Set the status of the the ldap interface
     *
     * @param status the status
     */
    public void setStatus(DatabaseConfigInfo.Status status )
    {
        // Stored as the enum name so that getStatus can read it back with valueOf.
        put( "status", status.name() );
    }

    /**
     * Get the name of the connection
     *
     * @return the name of the connection
     */
    public String getName()
    {
        // Null for instances created by the private constructor unless a name was read from JSON.
        return get( "name" );
    }

    /**
     * Return the ip or host of the interface
     *
     * @return the ip or host of the interface
     */
    public String getHost()
    {
        // Null when no host has been set.
        return get( "host" );
    }

    /**
     * Set the ip or host of the interface
     * 
     * @param ip the ip
     */
    public void setHost( String ip )
    {
        // Stored as given; null is allowed.
        put( "host", ip );
    }

    /**
     * Return the user of this interface
     *
     * @return the user of this interface
     */
    public String getUser()
    {
        // Null when no user has been set.
        return get( "user" );
    }

    /**
     * Set the user of this interface
     * @param user the user
     */
    public void setUser( String user )
    {
        // Stored as given; null is allowed.
        put( "user", user );
    }

    /**
     * Return the encoded password for this interface. Note that every password with a length greater zero is encoded.
     *
     * @return the encoded password
     */
    public String getEncodedPassword()
    {
        // This is the stored, encoded form; call getDecodedPassword to get the usable password.
        return get( "password" );
    }

    /**
     * Set the password for this interface.
     * 
     * @param password the password for the user
     */
    public void setEncodedPassword( String password )
    {
       // The value is stored as given, with no encoding step; pass only an already encoded value.
       put( "password", password );
    }

    /**
     * Resolve the encoded password. This used only internaly for the connection. When you change the password use {@link #setDecodedPassword(String)}.
     *
     * @return the password
     */
    public String getDecodedPassword()
    {
        // Decodes on every call; the plain text is never kept in the map.
        return SecurityUtils.decodePassword( getEncodedPassword() );
    }

    /**
     * Set the password for this interface. The password gets encoded.
     *
     * @param password the password for the user
     */
    public void setDecodedPassword(String password )
    {
        // Throws a NullPointerException on a null password.
        setEncodedPassword( SecurityUtils.encodePassword( password.toCharArray() ) );
    }


    /**
     * Return the domain of this interface
     *
     * @return the domain of this interface
     */
    public String getDomaene()
    {
        // Null when no domain has been set.
        return get( "domaene" );
    }

    /**
     * Set the domain of this interface
     * @param domaene the domain
     */
    public void setDomaene( String domaene )
    {
        // Stored as given; null is allowed.
        put( "domaene", domaene );
    }

    /**
     * The port for the connection
     * @return the port for the connection
     */
    public int getPort()
    {
        // The port is stored as a string, because the map holds only strings.
        String port = get( "port" );
        if( port == null )
        {
            // 0 means no port was set.
            return 0;
        }
        // A stored value that is not a number makes this throw NumberFormatException.
        return Integer.valueOf( port );
    }

    /**
     * Set the port for the connection
     *
     * @param port the port for the connection
     */
    public void setPort( int port )
    {
        // Stored in decimal string form so that getPort can parse it.
        put( "port", ""+port );
    }

    /**
     * If the connection uses SSL
     *
     * @return if the connection uses SSL
     */
    public boolean isSsl()
    {
        // A missing entry reads as false; any value other than "true" (ignoring case) is also
        // false.
        return Boolean.valueOf( getOrDefault( "ssl", "false" ) );
    }

    /**
     * If the connection should use SSL
     * 
     * @param ssl If the connection should use SSL
     */
    public void setSsl( boolean ssl )
    {
        // Stored as "true" or "false".
        put( "ssl", Boolean.toString( ssl ) );
    }

    /**
     * Set global search context. This context is only used if you login with the global user.
     * 
     * @param locations the search context for global admin users
     */
    public void setSearchContext( String locations )
    {
        // Stored as given; null is allowed.
        put( "searchContext", locations );
    }

    /**
     * Get global search context. This context is only used if you login with the global user. The default context is an empty string.
     *
     * @return the search context for global admin users
     */
    public String getSearchContext()
    {
        // Returns "" only when the key is absent; a key explicitly stored as null still returns
        // null.
        return getOrDefault( "searchContext", "" );
    }
}
