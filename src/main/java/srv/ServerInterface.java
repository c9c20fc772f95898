package srv;

import com.inet.helpdesk.core.HDLogger;

/** Serverseitiges Interface für die Server-Initialisierung. */
public class ServerInterface
{
    /**
     * Konstruktor der ServerInterface für die Server-Initialisierung.
     */
    public ServerInterface()
    {
        // ServerUtilities initialisieren
        new ServerUtilities();

        // An exception from the hook is logged and does not stop construction.
        try
        {
            afterConfigurationSet();
        }
        catch( Throwable th )
        {
            HDLogger.error( th );
        }

        // Interface global bekannt machen
        ServerUtilities.serverInterface = this;

        // Streams auf log File legen, falls gewünscht
        ServerInOutStreams.setConsoleOutStream();

        // Realm bei Basic-Authentifizierung setzen
        System.setProperty( "BasicSecurityFilterProvider.realm", "i-net HelpDesk" );

        // This comes last because the initializer reports fatal start errors through
        // ServerUtilities.serverInterface, which is set above.
        ServerInitializerFullHD.createFullInstance();
    }

    /**
     * Can be overridden to invoke methods by server start when configuration was set.
     */
    protected void afterConfigurationSet()
    {
    }

    /** Beendet den Server mit dem angegebenen Exit-Value.
     *
     * @param exitValue der Value
     * @param fehlerText der fehler
     */
    void errorExit( int exitValue, String fehlerText )
    {
        // The message is logged first because System.exit does not return.
        HDLogger.fatal( fehlerText );
        System.exit( exitValue );
    }
}
