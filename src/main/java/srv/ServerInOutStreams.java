/*
 * Redirects System.out and System.err to the LogManager log stream, or to a new stream on the
 * process's standard output when none is set. It hands the same stream to the JJ server, then
 * writes separator lines and logs environment details. A static flag records whether redirection
 * has happened yet. The LOG_FILE config value overrides setValue so that a later change of the log
 * file resets the stream to standard output when the path is empty, then redirects again.
 */
package srv;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.HDLogger;
import com.inet.logging.LogManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.annotation.Nullable;

/**
 * Lenkt System.out und System.err auf den Log-Stream um.
 */
public class ServerInOutStreams
{
    /**
     * Stellt die eigentliche System.out-Konsole auf den Log-Stream um. Ist kein Log-Stream gesetzt, wird die
     * Standardausgabe verwendet.
     */
    public static void setConsoleOutStream()
    {
        // Any Throwable, including failures building the stream or reaching the JJ server, is
        // reported through ServerUtilities.systemOut instead of propagating to the caller.
        try
        {
            // The flag is cleared before any work, so later LOG_FILE changes trigger a new
            // redirection even if this call fails partway.
            initial = false;

            // Prüfen, ob hsd mit Log-Datei gestartet wurde. Dann nutzen wir für
            // temmp Ausgaben diesen Log Stream.
            PrintStream consoleOutStream = LogManager.getLogStream();

            // With no log stream set, output goes to a fresh PrintStream on the standard output
            // file descriptor instead.
            if( consoleOutStream == null )
                consoleOutStream = new PrintStream( new FileOutputStream( FileDescriptor.out ) );

            // Output and errors are pointed at the same stream, so both appear interleaved in one
            // place.
            System.setOut( consoleOutStream );
            System.setErr( consoleOutStream );

            // The server gets this same stream, so its own log output lands next to the redirected
            // console output.
            ServerUtilities.getJJServer().setLogStream( consoleOutStream );

            // The three separator lines go straight to the stream and mark each new redirection in
            // the output.
            consoleOutStream.println( "____________________________________________________________________________________________________________________________" );
            consoleOutStream.println( "____________________________________________________________________________________________________________________________" );
            consoleOutStream.println( "____________________________________________________________________________________________________________________________" );
            HDLogger.info( ( "Operating System: "
                + System.getProperty( "os.name" )
                + " "
                + System.getProperty( "os.version" ) ) );
            HDLogger.info( ( "Java Vendor:      " + System.getProperty( "java.vendor" ) ) );
            HDLogger.info( ( "Java Version:     " + System.getProperty( "java.version" ) ) );
            HDLogger.info( ( "Java Compiler:    " + System.getProperty( "java.compiler" ) ) );
            HDLogger.info( ( "Java Class Path:  " + System.getProperty( "java.class.path" ) ) );
            HDLogger.info( ( "User Language:    " + System.getProperty( "user.language" ) ) );
            HDLogger.info( ( "User Region:      " + System.getProperty( "user.region" ) ) );
            HDLogger.info( ( "User Timezone:    " + System.getProperty( "user.timezone" ) ) );
            HDLogger.info( ( "User Home:        " + System.getProperty( "user.home" ) ) );
            HDLogger.info( ( "User Dir:         " + System.getProperty( "user.dir" ) + "\n" ) );
            HDLogger.info( ( "i-net HelpDesk Version: 21.10.280 (2022-01-20)" ) );
        }
        catch( Throwable e )
        {
            // The first argument is an empty string and the last is the message text, matching how
            // other callers pass a context string and a message.
            ServerUtilities.systemOut( "", e, "Umlenken der Streams System.out bzw. System.err fehlgeschlagen." );
        }
    }

    /** Streams wurden noch nicht umgelenkt. */
    private static boolean initial = true;

    /**
     * The value itself is never read here; the anonymous subclass only reacts when a new value is
     * set.
     */
    private static ConfigValue<File> LOG_FILE =
                                              new ConfigValue<File>( ConfigKey.LOG_FILE )
                                              {
                                                  @Override
                                                  protected void setValue( @Nullable String strValue )
                                                      throws IllegalArgumentException
                                                  {
                                                      // Changes are ignored until setConsoleOutStream has
                                                      // run once and cleared the flag.
                                                      if( !initial )
                                                      {
                                                          // A null or empty path sets LogManager's stream to
                                                          // standard output before redirecting.
                                                          if( strValue == null || strValue.length() == 0 )
                                                              LogManager.setLogStream( new PrintStream(
                                                                              new FileOutputStream( FileDescriptor.out ) ) );
                                                          // For a non-empty path, this only re-reads whatever
                                                          // stream LogManager holds at this point.
                                                          setConsoleOutStream();
                                                      }
                                                  }
                                              };
}
