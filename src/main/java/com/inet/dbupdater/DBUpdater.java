/*
 * Command-line front end that turns flags into source and target StateDescription objects and runs
 * an UpdaterCore on them. A source is built when -srcurl or -srcfile is given, and a target when
 * -desturl or -destfile is given. -outputfile sets the file the source is written to. Without a
 * source output file and without a target, only the usage is printed. Driver classes are loaded by
 * name first, JDBC logging can be routed to the logger, and then prepare and execute run in that
 * order.
 */
package com.inet.dbupdater;

import com.inet.dbupdater.data.StateDescription;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.logging.LogManager;

import java.io.File;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This is the main updater class.
 *
 */
public class DBUpdater
{

    /**
     * Entry point for this class.
     *
     * @param args
     *            the array of arguments, see the usage for the syntax
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "user specified xml files are expected" )
    public static void main( String[] args )
    {
        //------------------- SOURCE PARAMETERS -------------------------
        String srcDB = scanArgs( "-srcdbname", args );
        // Every value comes from scanArgs, so a flag that is missing, or that has nothing after
        // it, gives null.
        String srcURL = scanArgs( "-srcurl", args );
        String srcUser = scanArgs( "-srcuser", args );
        String srcPassword = scanArgs( "-srcpassword", args );
        String srcfile = scanArgs( "-srcfile", args );
        String srcTables = scanArgs( "-srctables", args );
        String srcdriver = scanArgs( "-srcdrv", args );

        //------------------- TARGET PARAMETERS -------------------------                                                                                                                 
        String destDB = scanArgs( "-destdbname", args );
        String destURL = scanArgs( "-desturl", args );
        String destUser = scanArgs( "-destuser", args );
        String destPassword = scanArgs( "-destpassword", args );
        String destAccountUser = scanArgs( "-destaccountuser", args );
        String destAccountPassword = scanArgs( "-destaccountpassword", args );
        String destfile = scanArgs( "-destfile", args );
        String destdriver = scanArgs( "-destdrv", args );

        // Needed for a scan: with a source but no target, this is what keeps the run from stopping
        // at usage.
        String outputfile = scanArgs( "-outputfile", args );

        // The dry-run flag is checked for presence only, so it needs no value after it.
        boolean dryrun = Arrays.stream( args ).anyMatch( "-dryrun"::equalsIgnoreCase );

        // Class.forName loads each driver class so its static initializer can register it with
        // DriverManager. Any Throwable is only logged, so a wrong class name does not stop the
        // run.
        try
        {
            if( srcdriver != null )
            {
                Class.forName( srcdriver );
            }
            if( destdriver != null )
            {
                Class.forName( destdriver );
            }
        }
        catch( Throwable th )
        {
            LogManager.getLogger( "DB Updater" ).error( th );
        }
        new DatabaseInfos( null );

        // This check is case-sensitive, unlike every other flag, which scanArgs or the dry-run
        // check match ignoring case.
        if( Arrays.asList( args ).contains( "-jdbclog" ) )
        {
            // Only the overridden print and println variants go to the logger; other PrintWriter
            // methods still write to System.err.
            DriverManager.setLogWriter( new PrintWriter( System.err, true ) {

                // Collects text from print calls until the next println joins it into one log
                // line.
                private StringBuffer cache = new StringBuffer();

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void println( String x )
                {
                    // print("SQL: "), then print(5), then println("rows") give one debug line
                    // "SQL: 5rows". With an empty cache the argument is logged as it is.
                    if( cache.length() > 0 )
                    {
                        cache.append( x );
                        x = cache.toString();
                        cache.setLength( 0 );
                    }
                    LogManager.getLogger( "DB Updater" ).debug( x );
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void println( Object x )
                {
                    if( cache.length() > 0 )
                    {
                        cache.append( x );
                        x = cache.toString();
                        cache.setLength( 0 );
                    }
                    LogManager.getLogger( "DB Updater" ).debug( x );
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void println( char c )
                {
                    // Same joining as for strings; a lone char is turned into a String for the
                    // logger.
                    if( cache.length() > 0 )
                    {
                        cache.append( c );
                        LogManager.getLogger( "DB Updater" ).debug( cache.toString() );
                        cache.setLength( 0 );
                    }
                    else
                    {
                        LogManager.getLogger( "DB Updater" ).debug( "" + c );
                    }
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void print( String x )
                {
                    cache.append( x );
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void print( Object x )
                {
                    cache.append( x );
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void print( char c )
                {
                    cache.append( c );
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void print( int i )
                {
                    cache.append( i );
                }
            } );
        }

        StateDescription source = null;
        if( srcURL != null || srcfile != null )
        {
            // The file argument is a File only when -srcfile was given; the last three arguments
            // are null for the source.
            source = new StateDescription( srcDB, srcdriver, srcUser, srcPassword, srcURL, srcfile != null ? new File( srcfile ) : null, null, null, null );
        }
        // The output file is ignored when there is no source.
        if( outputfile != null && source != null )
        {
            source.setTargetFile( new File( outputfile ) );
        }
        StateDescription target = null;
        if( destURL != null || destfile != null )
        {
            // The target also gets the account credentials, which the usage describes as the ones
            // for creating the catalog.
            target = new StateDescription( destDB, destdriver, destUser, destPassword, destURL, destfile != null ? new File( destfile ) : null, null, destAccountUser,
                                           destAccountPassword );
        }

        // With only -srcurl and -srcdbname there is neither a source output file nor a target, so
        // usage is printed; adding -outputfile turns the same call into a scan.
        if( (source == null || source.getTargetFile() == null) && target == null )
        {
            usage();
            return;
        }

        if( srcTables != null && source != null )
        {
            // The list is passed on as typed, a comma-separated string according to the usage.
            source.setTableList( srcTables );
        }

        UpdaterCore core = new UpdaterCore( source, target );
        core.setDryRun( dryrun );
        try
        {
            // An SQLException from prepare is only logged, and execute below still runs.
            core.prepare();
        }
        catch( SQLException e )
        {
            LogManager.getLogger( "DB Updater" ).error( "Initialization failed due to an error: " + e.getMessage() );
            LogManager.getLogger( "DB Updater" ).error( e );
        }
        core.execute();

    }

    /**
     * Finds the first flag equal to key ignoring case and returns the next argument; a flag in
     * last position counts as absent.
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
     * Prints the command line usage to the console.
     */
    private static void usage()
    {
        // Printed to standard output, unlike DBScanner's help, which goes to the logger.
        System.out.println( "DBUpdater - scan, update an migrate databases!\n"
                + "USAGE: java -cp driverclasspath DBUpdater [-options]\n"
                + "MODES: The following modes of operations are possible:\n"
                + "  Database Scan           \tReads the structure of a database and prints it\n"
                + "                          \tto a XML file. This mode requires a complete source\n"
                + "                          \tbatabase and an the outputfile. The dump of table contents\n"
                + "                          \tusing -srctables is optional.\n"
                + "  Database Update         \tUpdates a database using a target state described by a\n"
                + "                          \tXML file. This mode Requires a source database connection and\n"
                + "                          \ta target XML file.\n"
                + "  Update and Migration    \tUpdates a database and migrates it to another DBMS - in that order!\n"
                + "                          \tWARNING: This will modify you current database!\n"
                + "                          \tRequires: source database and source-Update file, target database and\n"
                + "                          \ttarget update file.\n"
                + "  Migration an Update     \tThis is an experimental migration, which does NOT modify the source\n"
                + "                          \tdatabase. Since it tries to copy the structure directly from one DBMS\n"
                + "                          \tto another, it may fail due to incompatible types.\n"
                + "                          \tRequires: source database, target database and target update file.\n"
                + "                          \tNo source file is allowed here!\n"
                + "OPTIONS:\n"
                + "  -srcdbname <string>     \tThe name of the source database.\n"
                + "  -srcurl <url>           \tThe JDBC URL of the source database.\n"
                + "  -srcuser <user>         \tThe user name of the source database.\n"
                + "  -srcpassword <password> \tThe password of the source database.\n"
                + "  -srcdrv <class name>    \tThe classname of a driver.\n"
                + "  -srcfile <path>         \tA XML file, which contains the source Database. May be\n"
                + "                          \tused in addition or instead of the database.\n"
                + "  -srctables <names>      \tComma separated list of tables to read the content from\n"
                + "                          \tThis option is relevant only for a DB to XML scan!\n"
                + "  -destdbname <string>    \tThe name of the target database.\n"
                + "  -desturl <url>          \tThe JDBC URL of the target database.\n"
                + "  -destuser <user>        \tThe user name TO LOGIN AT the target database.\n"
                + "  -destpassword <password>\tThe password TO LOGIN AT the target database.\n"
                + "  -destaccountuser <user> \tThe user name TO CREATE THE CATALOG on the target database.\n"
                + "  -destaccountpassword <p>\tThe password TO CREATE THE CATALOG on the target database.\n"
                + "  -destdrv <class name>   \tThe classname of a driver.\n"
                + "  -destfile <path>        \tA XML file, which contains the target Database. May be\n"
                + "                          \tused in addition or instead of the database.\n"
                + "  -outputfile <path>      \tThe file to print the scanned Database to\n"

                + "  -jdbclog                \tEnable the JDBC logging.\n"
                + "" );
    }
}
