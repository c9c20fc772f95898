/*
 * Starts the full HelpDesk server on top of the base ServerInitializer. createFullInstance sets
 * the shared instance once. startAdditionalParts runs the base startup, then starts telephony
 * (JTAPI), triggers, the timer and the SMS check. It then starts the JJ server while holding a
 * lock on JJServer.class. Finally it has the user manager load users in the background.
 * serverInterrupted is checked between these steps so an interruption stops startup early, and
 * interruptExecution stops the timer before delegating to the base class.
 */
package srv;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.jj.srv.JJServer;
import com.inet.search.command.SearchID;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import srv.automatic.Timer;
import srv.jtapi.JTAPIinterface;

/**
 * Serverinitialisierung für den vollständigen HelpDesk-Server.
 */
public class ServerInitializerFullHD extends ServerInitializer
{
    /** Konfigurationseintrag der Trigger-Dateien. */
    private static final ConfigValue<HashMap<String, String>> TRIGGER_FILES =
                                                                            new ConfigValue<HashMap<String, String>>(
                                                                                            HDConfigKeys.TRIGGER_FILES );

    /** Konfigurationseintrag der Datenbankkonfigurationen. */
    private static final ConfigValue<DatabaseConfigInfoList> DB_LIST =
                                                                     new ConfigValue<DatabaseConfigInfoList>(
                                                                                     HDConfigKeys.DB_CONFIGS );

    /** Telefonie Peer. */
    private static final ConfigValue<String> JTAPI_PEER =
                                                        new ConfigValue<String>( HDConfigKeys.JTAPI_PEER );

    /** Telefonie Provider. */
    private static final ConfigValue<String> JTAPI_PROVIDER =
                                                            new ConfigValue<String>(
                                                                            HDConfigKeys.JTAPI_PROVIDER );

    /** Timer. */
    private Timer timer;

    /**
     * Protected so that instances come only from createFullInstance or a subclass.
     */
    protected ServerInitializerFullHD()
    {
        // nicht sichtbar machen
    }

    /**
     * Erzeugt die Instanz, falls noch keine existiert.
     */
    public static void createFullInstance()
    {
        // A second call leaves the existing instance in place, whichever subclass created it.
        if( instance == null )
        {
            instance = new ServerInitializerFullHD();
        }
    }

    /**
     * The timer is null until startServerComponents has run, so an early interrupt only delegates.
     */
    @Override
    public void interruptExecution()
    {
        if( timer != null )
            timer.stopTimer();
        super.interruptExecution();
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected void startAdditionalParts()
    {
        // check if server should be interrupted
        if( serverInterrupted )
        {
            // An interrupt that arrives before startup skips both the base parts and the
            // components.
            return;
        }
        // start basic parts of server
        super.startAdditionalParts();
        startServerComponents();

        try
        {
            synchronized( JJServer.class )//NOSONAR JJServer.class is sync object
            {
                // The flag is checked again inside the lock, so the server is not started if an
                // interrupt came while the components were starting.
                if( serverInterrupted )
                {
                    return;
                }
                ServerUtilities.getJJServer().start();
                // Records the start time only after start returned without an exception.
                ServerUtilities.jjserverStart = System.currentTimeMillis();
            }
        }
        catch( Exception e )
        {
            HDLogger.error( e );
            ServerUtilities.systemOut( ( "Fehler bei JJServer.start " ), e, "" );
            // A failed start ends the whole process through errorExit, with this exit code and
            // message.
            ServerUtilities.serverInterface.errorExit( 616, "No Client Socket" );
            return;
        }
        if( serverInterrupted )
        {
            return;
        }
        // An empty search text with a limit of 100 only makes the user manager load its users. The
        // result is discarded, and startup does not wait for it.
        ForkJoinPool.commonPool().execute( ( ) -> {
            // force User manager to load users in the background
            HelpDeskUserManager.getRecoveryEnabledInstance().search( "",
                                                           new ArrayList<>(),
                                                           new ArrayList<>(),
                                                           100,
                                                           new SearchID( this ) );
        } );
    }

    /**
     * Startet die Komponenten des Servers, als da sind:
     * <ul>
     * <li>Telefonie-Peer (JTAPI)</li>
     * <li>Trigger</li>
     * <li>Timer</li>
     * </ul>
     */
    private void startServerComponents()
    {
        // Initialisierung Telefonie
        // In Abhaengigkeit vom Parameter wird JTAPI initialisiert oder nicht
        String jtapiPeer = JTAPI_PEER.get().trim();
        // A blank or whitespace-only peer setting leaves telephony off.
        if( jtapiPeer.length() > 0 )
            initJTAPI( jtapiPeer );

        // Serverstart protokollieren
        HDLogger.warn( ServerUtilities.hdsLangRess.getString( "HDSgestartet" ) );

        // Trigger einlesen
        try
        {
            // A failure to read triggers is reported, and startup continues without them.
            ServerUtilities.TRIGGERS.readTriggers( TRIGGER_FILES.get() );
        }
        catch( Exception e )
        {
            ServerUtilities.systemOut( "Initialisieren Trigger", e, "Trigger Initialisierung fehlgeschlagen" );
        }
        // Kept in a field so interruptExecution can stop it later.
        timer = new Timer();

        //Pruefen ob Konfiguration SMS (isSMSavailable ) geladen werden konnte
        try( Connection conSmS = ServerUtilities.getJJServer().getConnection( "SMS" ) )
        {
            // isSMSavailable is set only when the SMS connection opens and returns metadata. Any
            // failure leaves the flag unchanged, and the connection is closed by
            // try-with-resources.
            if( conSmS.getMetaData() != null )
                ServerUtilities.isSMSavailable = true;
        }
        catch( Throwable e )
        {
            // SMS nicht verfügbar
        }

    }

    /**
     * Stoppt den Telefonie-Peer (JTAPI).
     */
    private static void closeJTAPI()
    {
        // Nothing to close when no observer is registered.
        if( ServerUtilities.jtapiObs != null )
        {
            try
            {
                HDLogger.debug( "close JTAPI" );
                ServerUtilities.jtapiObs.closeObservation();
                // Cleared after closing so a second call skips this block.
                ServerUtilities.jtapiObs = null;
                System.gc();
            }
            catch( Throwable e )
            {
                HDLogger.error( e );
            }
        }
    }

    /**
     * Startet den Telefonie-Peer (JTAPI).
     * 
     * @param peer peer
     */
    private void initJTAPI( String peer )
    {
        // Any earlier observer is closed first, so re-initialising never leaves two observers
        // active.
        closeJTAPI();

        try
        {
            // The observer class is loaded by name through the updateable class loader and used
            // only through JTAPIinterface.
            Class<?> cls = LoaderUtils.getUpdateableClassLoader().loadClass( "com.inet.helpdesk.jtapi.JTAPIObserver" );
            ServerUtilities.jtapiObs = (JTAPIinterface)cls.newInstance();
            ServerUtilities.jtapiObs.init( peer, JTAPI_PROVIDER.get() );
            // The command is registered only after init succeeded, because any earlier failure
            // jumps to the catch.
            ServerUtilities.getJJServer().addCommand( "Jtapi_Connnection",
                                                      new ResultSetCommandFactory( "Jtapi_Connnection" ) );

        }
        catch( Throwable e )
        {
            // On any failure the observer reference is cleared, so closeJTAPI later skips it.
            ServerUtilities.jtapiObs = null;
            HDLogger.error( e );
        }
    }
}
