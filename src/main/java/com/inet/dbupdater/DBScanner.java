/*
 * Reads the structure or the table contents of a database over JDBC into a node tree, and from the
 * command line writes such a tree to an XML file. scanStructur opens the connection if needed and
 * picks a DatabaseInfos for the database type. It activates the named database and checks the
 * catalog against it. A DBReader then fills a Constructor with tables and views, procedures and
 * functions, triggers and sequences, and the model patcher adjusts the finished tree. scanDatasets
 * does the same setup but reads only row data under a data element. An optional dispatcher is told
 * about each of the four structure read steps, and main chains argument parsing, a scan and the
 * XML write.
 */
package com.inet.dbupdater;

import com.inet.dbupdater.databases.DBReader;
import com.inet.dbupdater.databases.DatabaseInfoFactory;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.model.Constructor;
import com.inet.dbupdater.model.ModelWriterXML;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.model.NodeFactory.TAG;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Class to read the structure of a database completely
 */
public class DBScanner
{
    /**
     * Progress sink, null when built with the no-argument constructor; every dispatcher step in
     * scanStructur is then skipped.
     */
    private final UpdaterEventDispatcher dispatcher;

    private static Logger                LOGGER = LogManager.getLogger( "DB Updater" );

    /**
     * creates a new instance
     */
    public DBScanner()
    {
        this.dispatcher = null;
    }

    /**
     * creates a new instance
     * 
     * @param dispatcher to notify the listener, that the task is completed
     */
    public DBScanner( UpdaterEventDispatcher dispatcher )
    {
        this.dispatcher = dispatcher;
    }

    /**
     * Scan the structure of the connected database.
     * 
     * @param dbcon
     *            DBUpdaterConnection
     * @return The root node of the data structure, which may be used to create
     *         the scripts by {@link NodeWriter}.
     * @throws SQLException
     *             if an error occurs
     */
    public Node scanStructur( DBConnection dbcon ) throws SQLException
    {
        // A null dbinfo makes the other overload detect the database type from the connection and
        // activate the database itself.
        return scanStructur( dbcon, null );
    }

    /**
     * Scan the structure of the connected database.
     * 
     * @param dbcon
     *            DBUpdaterConnection
     * @param dbinfo
     *            DBInfo
     * @return The root node of the data structure, which may be used to create
     *         the scripts by {@link NodeWriter}.
     * @throws SQLException
     *             if an error occurs
     */
    public Node scanStructur( DBConnection dbcon, DatabaseInfos dbinfo ) throws SQLException
    {
        // Opening only when no Connection exists lets callers hand in an already open connection;
        // dbinfo may still be null when passed to openConnection.
        if( dbcon.getConnection() == null )
        {
            dbcon.openConnection( dbinfo );
        }

        if( dbinfo == null )
        {
            try
            {
                // The type comes from the open connection; if that lookup throws, a plain
                // DatabaseInfos for the same connection is used so the scan can still go on.
                dbinfo = DatabaseInfoFactory.getDatabaseInfos( DatabaseInfoFactory.getDatabaseType( dbcon.getConnection() ), dbcon );
            }
            catch( SQLException e )
            {
                LOGGER.error( e );
                dbinfo = new DatabaseInfos( dbcon );
            }
            // Only on this path, where no dbinfo was supplied, is the database activated early; if
            // activation fails, the scan returns null instead of throwing.
            if( dbcon.getConnection() != null && dbcon.getDatabaseName() != null )
            {
                try
                {
                    dbinfo.activateDatabase( dbcon, dbcon.getConnection(), dbcon.getDatabaseName() );
                }
                catch( SQLException e )
                {
                    return null;
                }
            }
        }

        Constructor constructor = new Constructor( new NodeFactory() );
        // The database element stays the current element while the reader adds children to it, and
        // is closed only after all four read steps.
        constructor.startElement( TAG.database.name() );

        // The connection is taken from dbinfo, not from dbcon, so a caller-supplied dbinfo decides
        // which connection is scanned; if it has none, an SQLException is thrown rather than null
        // returned.
        DBConnection dbCon = dbinfo.getDBConnection();
        Connection connection = dbCon.getConnection();
        if( connection == null )
        {
            throw new SQLException( "Database connection not available." );
        }
        constructor.setParameterToCurrentElement( "productname", connection.getMetaData().getDatabaseProductName() );

        // With a database name, the catalog reported by JDBC is used, falling back to the name
        // when it is null or empty. Without a name, the current schema becomes both catalog and
        // name and is stored on the connection. An SQLException here is only logged and leaves
        // catalog null, which the check below rejects.
        String catalog = null;
        String databaseName = null;
        try
        {
            databaseName = dbCon.getDatabaseName();
            if( databaseName != null )
            {
                dbinfo.activateDatabase( dbCon, dbCon.getConnection(), databaseName );
                catalog = dbCon.getConnection().getCatalog();
                if( catalog == null || catalog.length() == 0 )
                {
                    catalog = databaseName;
                }
            }
            else
            {
                catalog = dbinfo.getCurrentSchema();
                databaseName = catalog;
                dbCon.setDatabaseName( databaseName );
            }
        }
        catch( SQLException e )
        {
            LOGGER.info( "Database " + databaseName + " not found." );
            LOGGER.info( e );
        }

        // The comparison ignores case: for database "Shop", catalog "shop" passes, while catalog
        // "master" or a null catalog logs an error and yields null.
        if( catalog == null || !catalog.equalsIgnoreCase( databaseName ) )
        {
            LOGGER.error( "Catalog should be '" + databaseName + "' but was '" + catalog + "'" );
            return null;
        }

        if( dispatcher != null )
        {
            // Four jobs are added to match the four notifications below; each announces
            // getCurrentJob() + 1 with a message key.
            dispatcher.setJobCount( dispatcher.getJobCount() + 4 );
        }
        DBReader reader = new DBReader( dbinfo, constructor );
        if( dispatcher != null )
        {
            dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "scanningTablesAndViews" ) );
        }
        reader.readTablesAndViews();
        if( dispatcher != null )
        {
            dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "scanningProceduresAndFunctions" ) );
        }
        reader.readProceduresAndFunction();
        if( dispatcher != null )
        {
            dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "scanningTriggers" ) );
        }
        reader.readTriggers();
        if( dispatcher != null )
        {
            dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "scanningSequences" ) );
        }
        reader.readSequences();
        // The connection is closed only on this successful path; the null returns and exceptions
        // above leave it as it was.
        constructor.endCurrentElement( TAG.database.name() );
        dbcon.closeConnection();
        Node result = constructor.getRoot();
        // The return value of patchModel is not used, so the patcher must change the root in
        // place; the same root object is returned.
        dbinfo.getModelPatcher().patchModel( result );
        return result;
    }

    /**
     * Scan the structure of the connected database.
     * 
     * @param dbcon
     *            DBUpdaterConnection
     * @param elementname
     *            The table name or null for all tables.
     * @return The root node of the data structure, which may be used to create
     *         the scripts by {@link NodeWriter}.
     */
    public Node scanDatasets( DBConnection dbcon, String elementname )
    {
        // Delegates with a null dbinfo, so the type is detected from the connection.
        return scanDatasets( dbcon, elementname, null );
    }

    /**
     * Scan the structure of the connected database.
     * 
     * @param dbcon
     *            DBUpdaterConnection
     * @param elementname
     *            The table name or null for all tables.
     * @param dbinfo
     *            DBInfo
     * @return The root node of the data structure, which may be used to create
     *         the scripts by {@link NodeWriter}.
     */
    public Node scanDatasets( DBConnection dbcon, String elementname, DatabaseInfos dbinfo )
    {
        // Setup mirrors scanStructur with two differences: without a database name the current
        // schema is stored on dbinfo's connection, with a failure only logged. There is also no
        // catalog check and no progress notification.
        if( dbcon.getConnection() == null )
        {
            dbcon.openConnection( dbinfo );
        }

        if( dbinfo == null )
        {
            try
            {
                dbinfo = DatabaseInfoFactory.getDatabaseInfos( DatabaseInfoFactory.getDatabaseType( dbcon.getConnection() ), dbcon );
            }
            catch( SQLException e )
            {
                LOGGER.error( e );
                dbinfo = new DatabaseInfos( dbcon );
            }
            if( dbcon.getConnection() != null )
            {
                if( dbcon.getDatabaseName() != null )
                {
                    try
                    {
                        dbinfo.activateDatabase( dbcon, dbcon.getConnection(), dbcon.getDatabaseName() );
                    }
                    catch( SQLException e )
                    {
                        return null;
                    }
                }
                else
                {
                    try
                    {
                        dbinfo.getDBConnection().setDatabaseName( dbinfo.getCurrentSchema() );
                    }
                    catch( SQLException e )
                    {
                        LOGGER.error( e );
                    }
                }
            }
        }

        Constructor constructor = new Constructor( new NodeFactory() );
        // A null elementname reads every table; the rows end up under this data element.
        constructor.startElement( TAG.data.name() );

        DBReader reader = new DBReader( dbinfo, constructor );
        reader.readDatasets( elementname );

        constructor.endCurrentElement( TAG.data.name() );
        dbcon.closeConnection();
        // Unlike scanStructur, the tree is returned without running the model patcher.
        return constructor.getRoot();
    }

    /**
     * Puts the given nodes as children of a new dbupdater root and writes it as UTF-8 XML; if the
     * file cannot be opened, the error is logged and nothing is written.
     */
    private void createXmlFileFromNodes( File xmltarget, Node[] nodes )
    {
        Constructor constructor = new Constructor( new NodeFactory() );
        constructor.startElement( TAG.dbupdater.name() );
        for( Node child : nodes )
        {
            constructor.getRoot().addChild( child );
        }
        constructor.endCurrentElement( TAG.dbupdater.name() );

        try
        {
            PrintWriter pw = new PrintWriter( xmltarget, "UTF8" );
            new ModelWriterXML( pw, constructor.getRoot() ).run();
            pw.close();
        }
        catch( FileNotFoundException e )
        {
            LOGGER.error( e );
        }
        catch( UnsupportedEncodingException e )
        {
            LOGGER.error( e );
        }
    }

    /**
     * Returns the argument after the first flag that matches key ignoring case. For {"-URL",
     * "jdbc:x", "-user"}, key "-url" gives "jdbc:x", and "-user" gives null because it has no
     * following value.
     */
    private static String scanArgs( String key, String[] args )
    {
        for( int i = 0; i < args.length; i++ )
        {
            if( key.equalsIgnoreCase( args[i] ) && i < args.length - 1 )
            {
                return args[i + 1];
            }
        }
        return null;
    }

    /**
     * Entry point for this class.
     *
     * @param args
     *            the arguments from the command line
     * @throws SQLException
     *             the sql exception
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "user specifies file is expected" )
    public static void main( String[] args ) throws SQLException
    {
        UpdaterEventDispatcher dispatcher = new UpdaterEventDispatcher();
        // The listener ignores events, so the dispatcher here only counts jobs.
        dispatcher.addUpdaterListener( new UpdaterListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void notifyDbUpdate( UpdaterEvent updateEvent )
            {
            }
        } );

        // With no arguments, the parameter help is logged and nothing is scanned.
        if( args.length == 0 )
        {
            LOGGER.fatal( "Parameters:\n-url       Connection URL\n"
                           + "-user      User name\n"
                           + "-password  Password\n"
                           + "-database  Database to read\n"
                           + "-drv       Driver class to use (optional)\n"
                           + "-file      File to write to (optional, default = <database>.xml)" );
            return;
        }
        String url = scanArgs( "-url", args );
        if( url == null )
        {
            LOGGER.fatal( "Please set a connection url by the parameter '-url'" );
            return;
        }
        String user = scanArgs( "-user", args );
        if( user == null )
        {
            LOGGER.fatal( "Please set a user by the parameter '-user'" );
            return;
        }
        String password = scanArgs( "-password", args );
        if( password == null )
        {
            LOGGER.fatal( "Please set a password by the parameter '-password'" );
            return;
        }
        String database = scanArgs( "-database", args );
        if( database == null )
        {
            LOGGER.fatal( "Please set a database by the parameter '-database'" );
            return;
        }

        String driver = scanArgs( "-drv", args );
        // The driver is guessed from a substring of the URL. When no pattern matches, a fatal
        // message is logged, but execution goes on with a null driver class.
        if( driver == null )
        {
            if( url.contains( "jdbc:mysql" ) )
            {
                driver = "com.mysql.cj.jdbc.Driver";
            }
            else if( url.contains( "jdbc:inetdae7" ) )
            {
                driver = "com.inet.tds.TdsDriver";
            }
            else if( url.contains( "jdbc:inetora" ) )
            {
                driver = "com.inet.ora.OraDriver";
            }
            else
            {
                LOGGER.fatal( "Please set as driver by parameter 'drv' since the driver cannot be derived from the connection URL." );
            }

        }
        String filename = scanArgs( "-file", args );
        if( filename == null )
        {
            // For database "shop" the default output is "shop.xml", relative to the working
            // directory.
            filename = database + ".xml";
        }

        DBConnection dbcon = new DBConnection();
        dbcon.setJdbcDriverClass( driver );
        dbcon.setJdbcUser( user );
        dbcon.setJdbcPassword( password );
        dbcon.setJdbcUrl( url );
        dbcon.setDatabaseName( database );
        DBScanner scanner = new DBScanner( dispatcher );
        // The scan runs on a second DBScanner that shares the dispatcher; scanner is used only to
        // write the file.
        Node mysqlroot = new DBScanner( dispatcher ).scanStructur( dbcon );
        scanner.createXmlFileFromNodes( new File( filename ), new Node[] {mysqlroot} );
    }

}
