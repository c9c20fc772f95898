package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.utils.SecurityUtils;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Objects;

/**
 * One database connection of the configuration (key "dbsConfigs", a JSON list of these). The entry with
 * the name "HDS" is the helpdesk database itself. The JDBC URL and the driver class follow from the
 * database type and the fields, unless a custom URL is set.
 * <p>
 * JSON fields: dbName, driver, host, port, catalog, sid, user, password (encoded), url (the custom URL),
 * status.
 */
@JsonData
public class DatabaseConfigInfo
{
    /**
     * The database types. The names are stored and are the sub protocol of the JDBC URL.
     */
    public enum DatabaseType
    {
        /** MS SQL Server */
        inetdae7,
        /** Oracle */
        inetora,
        /** MySQL and MariaDB */
        mysql,
        /** an ODBC data source */
        odbc,
        /** any other database, connected by the custom URL */
        other,
        /** a type that is not set or not known; connected by the custom URL like {@link #other} */
        unknown
    }

    /**
     * The result of the last connection test.
     */
    public enum Status
    {
        Valid, Invalid, Unknown
    }

    private String       dbName;

    private DatabaseType driver;

    private String       host;

    /** a port number, for MS SQL Server also the name of an instance */
    private String       port;

    /** the database; for ODBC the data source */
    private String       catalog;

    private String       sid;

    private String       user;

    /** the encoded password */
    private String       password;

    /** the custom URL */
    private String       url;

    private Status       status;

    /**
     * @return the name of the connection, "HDS" for the helpdesk database
     */
    public String getDbName()
    {
        return dbName;
    }

    /**
     * @param dbName the name of the connection
     */
    public void setDbName( String dbName )
    {
        this.dbName = dbName;
    }

    /**
     * @return the database type, {@link DatabaseType#unknown} if none or an unknown one is stored
     */
    public DatabaseType getDriver()
    {
        return driver == null ? DatabaseType.unknown : driver;
    }

    /**
     * @param driver the database type
     */
    public void setDriver( DatabaseType driver )
    {
        this.driver = driver;
    }

    /**
     * @return the host, "" if not set
     */
    public String getHost()
    {
        return host == null ? "" : host;
    }

    /**
     * @param host the host
     */
    public void setHost( String host )
    {
        this.host = host;
    }

    /**
     * @return the port, for MS SQL Server also the name of an instance; can be null or empty
     */
    public String getPort()
    {
        return port;
    }

    /**
     * @param port the port or instance
     */
    public void setPort( String port )
    {
        this.port = port;
    }

    /**
     * @return the database, for ODBC the data source; "" if not set
     */
    public String getCatalog()
    {
        return catalog == null ? "" : catalog;
    }

    /**
     * @param catalog the database, for ODBC the data source
     */
    public void setCatalog( String catalog )
    {
        this.catalog = catalog;
    }

    /**
     * @return the Oracle SID, "" if not set
     */
    public String getSid()
    {
        return sid == null ? "" : sid;
    }

    /**
     * @param sid the Oracle SID
     */
    public void setSid( String sid )
    {
        this.sid = sid;
    }

    /**
     * @return the user name
     */
    public String getUser()
    {
        return user;
    }

    /**
     * @param user the user name
     */
    public void setUser( String user )
    {
        this.user = user;
    }

    /**
     * @return the plain password, "" if none is set
     */
    public String getDecodedPassword()
    {
        return SecurityUtils.decodePassword( password );
    }

    /**
     * Sets the password; it is stored encoded.
     *
     * @param password the plain password
     */
    public void setDecodedPassword( char[] password )
    {
        this.password = SecurityUtils.encodePassword( password );
    }

    /**
     * @return the custom URL or null
     */
    public String getCustomUrl()
    {
        return url;
    }

    /**
     * @param customUrl the custom URL, null to build the URL from the fields
     */
    public void setCustomUrl( String customUrl )
    {
        this.url = customUrl;
    }

    /**
     * @return the result of the last connection test
     */
    public Status getStatus()
    {
        return status == null ? Status.Unknown : status;
    }

    /**
     * @param status the result of the last connection test
     */
    public void setStatus( Status status )
    {
        this.status = status;
    }

    /**
     * Returns the JDBC URL of this connection: the custom URL if one is set, else the URL built from the
     * fields, e.g. "jdbc:mysql://host:3306/helpdesk?nullDatabaseMeansCurrent=true".
     *
     * @return the URL, null for the types other and unknown without a custom URL
     */
    public String getUrl()
    {
        if( hasCustomUrl() )
        {
            return url;
        }
        switch( getDriver() )
        {
            case inetdae7:
                return getUrlWithoutDB() + (getCatalog().isEmpty() ? "" : "?database=" + getCatalog());
            case mysql:
                return mysqlUrl( getCatalog() );
            case inetora:
                return "jdbc:inetora:" + getHost() + ':' + portOr( "1521" ) + ':' + getSid();
            case odbc:
                return "jdbc:odbc:" + getCatalog();
            default:
                return url;
        }
    }

    /**
     * Returns the JDBC URL of the database server without the database, for creating or choosing the
     * database after connecting (see {@link #getCatalogForConnection()}).
     *
     * @return the URL
     */
    public String getUrlWithoutDB()
    {
        if( hasCustomUrl() )
        {
            return url;
        }
        switch( getDriver() )
        {
            case inetdae7:
                // a port is a number, anything else names an instance
                String p = getPort() == null ? "" : getPort().trim();
                String server = getHost();
                if( !p.isEmpty() )
                {
                    server += p.chars().allMatch( Character::isDigit ) ? ":" + p : "\\" + p;
                }
                return "jdbc:inetdae7:" + server;
            case mysql:
                return mysqlUrl( "" );
            default:
                return getUrl();
        }
    }

    /**
     * @return the database to choose after connecting, null if the URL chooses it (ODBC) or none is set
     */
    public String getCatalogForConnection()
    {
        if( getDriver() == DatabaseType.odbc || getCatalog().isEmpty() )
        {
            return null;
        }
        return getCatalog();
    }

    /**
     * Returns the class name of the JDBC driver for the database type. For the types other and unknown it
     * is the driver that the DriverManager finds for the custom URL.
     *
     * @return the class name, "" if no driver is known
     */
    public String getDriverClassName()
    {
        switch( getDriver() )
        {
            case inetdae7:
                return "com.inet.tds.TdsDriver";
            case inetora:
                return "com.inet.ora.OraDriver";
            case mysql:
                return "com.mysql.cj.jdbc.Driver";
            case odbc:
                return "sun.jdbc.odbc.JdbcOdbcDriver";
            default:
                String theUrl = getUrl();
                if( theUrl != null )
                {
                    try
                    {
                        return DriverManager.getDriver( theUrl ).getClass().getName();
                    }
                    catch( SQLException e )
                    {
                        // no driver for this URL
                    }
                }
                return "";
        }
    }

    /**
     * @param database the database, "" for none
     * @return the MySQL URL; nullDatabaseMeansCurrent keeps the meta data of Connector/J (such as the routines that
     *         the database update reads) to the chosen database, else it gives those of all databases
     */
    private String mysqlUrl( String database )
    {
        return "jdbc:mysql://" + getHost() + (portOr( "" ).isEmpty() ? "" : ":" + portOr( "" )) + "/" + database + "?nullDatabaseMeansCurrent=true";
    }

    private boolean hasCustomUrl()
    {
        return url != null && !url.trim().isEmpty();
    }

    private String portOr( String defaultPort )
    {
        return port == null || port.trim().isEmpty() ? defaultPort : port.trim();
    }

    /**
     * Two entries are equal if they describe the same connection; the test status is not compared.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !(obj instanceof DatabaseConfigInfo) )
        {
            return false;
        }
        DatabaseConfigInfo o = (DatabaseConfigInfo)obj;
        return Objects.equals( dbName, o.dbName ) && getDriver() == o.getDriver() && getHost().equals( o.getHost() )
            && Objects.equals( port, o.port ) && getCatalog().equals( o.getCatalog() ) && getSid().equals( o.getSid() )
            && Objects.equals( user, o.user ) && getDecodedPassword().equals( o.getDecodedPassword() ) && Objects.equals( url, o.url );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( dbName, getDriver(), getHost(), port, getCatalog(), user );
    }
}
