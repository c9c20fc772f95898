/*
 * Runs one pass of periodic server maintenance under a watchdog. The constructor starts a
 * low-priority thread running run(), which polls every four seconds until work() sets finish or
 * ten minutes from tStart have passed, and closes the connection if the pass is still unfinished.
 * work() is called separately and, depending on counter, closes auto-finishable tickets, queues
 * due resubmissions, trims tblProtokoll, runs UserImporter and GeraeteImporter, empties
 * tblSearchresult and logs session counts. clientCount is static, so getClientCount reports the
 * latest pass.
 */
package srv.automatic;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.error.HelpDeskErrorCodes;
import com.inet.helpdesk.core.error.HelpDeskServerException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.ServerUtilities;
import srv.controller.ticket.timeline.TimelineJobExecuter;

public class AutoProcess implements Runnable
{
    static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;

    /**
     * 600,000 ms; wiederVorlage adds it to tStart to select resubmissions due within ten minutes
     * of the pass start.
     */
    static final long TEN_MINUTES = 1000 * 60 * 10;

    private static final ConfigValue<Boolean> MAIL_WIEDERVORLAGE_RES = new ConfigValue<Boolean>(HDConfigKeys.MAIL_WIEDERVORLAGE_RES);

    private static final ConfigValue<DatabaseConfigInfoList> DATABASE_CONFIG_INFO_LIST = new ConfigValue<DatabaseConfigInfoList>(HDConfigKeys.DB_CONFIGS);

    /**
     * Shared by all instances: the HDS host count read by the most recent work() call, and 0
     * before any call.
     */
    private static int clientCount = 0;

    /**
     * Pass start in epoch millis; both the watchdog's ten-minute limit and the resubmission
     * cut-off are measured from it.
     */
    private long tStart;

    private UserImporter usimp;

    private GeraeteImporter gerimp;

    /**
     * Set once at the end of work(); run() polls it to decide when to stop watching.
     */
    private boolean finish = false;

    private ResultSet rsRea = null;

    private Statement stRea = null;

    private Thread autoProcess = null;

    private int counter;

    private Timestamp zeitpunkt;

    private Connection con;

    private int bid;

    private PreparedStatement prBuendel;

    /**
     * counter is the pass number that selects the periodic tasks in work(); the watchdog closes
     * connection if the pass overruns.
     */
    public AutoProcess( int counter, Connection connection )
    {
        this.counter = counter;
        con = connection;
        autoProcess = new Thread( this, "AutoProcess" );
        try
        {
            // Priority and name failures are only logged, so the watchdog still starts.
            autoProcess.setPriority( Thread.MIN_PRIORITY );
        }
        catch( Exception e )
        {
            ServerUtilities.systemOut( "AutoProcess", e, "Could not set the priority of this thread" );
            HDLogger.error( new HelpDeskServerException( e, HelpDeskErrorCodes.TIMER_THREAD_ERROR ) );
        }
        try
        {
            autoProcess.setName( "AutoProcess" );
        }
        catch( Exception e )
        {
            ServerUtilities.systemOut( "AutoProcess", e, "Could not set the name of this thread" );
            HDLogger.error( new HelpDeskServerException( e, HelpDeskErrorCodes.TIMER_THREAD_ERROR ) );
        }
        tStart = System.currentTimeMillis();
        autoProcess.start();
    }

    /**
     * Exits once finish is set or tStart + 600,000 ms has passed; because of the 4-second sleep,
     * an overrun is noticed up to about four seconds late. Example: with work() still busy at
     * tStart + 600,000 ms, finish is false, so the connection is closed and the overrun is logged.
     */
    public void run()
    {
        int maxProcessTime = 10;
        do
        {
            try
            {
                Thread.sleep( 4000 );
            }
            catch( Throwable er )
            {
                HDLogger.error( new HelpDeskServerException( er, HelpDeskErrorCodes.TIMER_THREAD_ERROR ) );
            }
        }
        while( !finish && ((tStart + 60000 * maxProcessTime) > System.currentTimeMillis()) );
        // Closing the connection makes further JDBC calls from the still-running work() throw;
        // close errors are ignored.
        if( !finish )
        {
            try
            {
                con.close();
            }
            catch( Throwable e )
            {
            }
            HDLogger.error( new HelpDeskServerException( "Autoprocess: AutoProcess nach 10 min nicht beendet!", HelpDeskErrorCodes.UNFINISHED_PROCESS_ERROR ) );

        }
    }

    /**
     * Runs the steps in a fixed order with 300 ms pauses, then sets finish. Example: counter 0 or
     * 48 runs every step, counter 6 runs everything except the ticket closing, and counter 7 runs
     * only the resubmission and protocol steps. A caught Exception ends the remaining steps and is
     * logged, and finish is still set; an Error passing through leaves finish false.
     */
    public void work()
    {
        zeitpunkt = new Timestamp( System.currentTimeMillis() );
        Statement st = null;
        try
        {
            st = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );

            clientCount = ServerUtilities.getJJServer().getConnectedHostNames( "HDS" ).size();

            if( counter % 48 == 0 )
            {
                try( UserAccountScope scope = UserAccountScope.createPrivileged() )
                {
                    TicketManager.getMaintenance().closeAutoFinishableTickets( System.currentTimeMillis() );
                }
                wait300();
            }

            wiederVorlage( con );
            wait300();

            top1000Proto( con );

            wait300();

            if( counter % 3 == 0 )
            {
                // UserImporter is not guarded here, so its failure reaches the outer catch and
                // skips the remaining steps, while GeraeteImporter failures are logged here and
                // the pass continues.
                usimp = new UserImporter();
                usimp.work();
                usimp = null;

                try
                {
                    gerimp = new GeraeteImporter();
                    gerimp.work();
                } catch( Throwable e )
                {
                    HDLogger.error( new HelpDeskServerException( e, HelpDeskErrorCodes.UNFINISHED_PROCESS_ERROR ) );
                }
                gerimp = null;
            }

            wait300();

            wait300();

            if( counter % 6 == 0 && clientCount == 0 )
            {
                // Empties the whole table; it runs only when the host count read at the start of
                // this pass was zero.
                st.execute( "TRUNCATE TABLE tblSearchresult" );
                wait300();
            }

            ServerUtilities.systemOut( (counter + 1) + ". Autoprocess", null, null );
            HDLogger.info( "Client Sessions " + ServerUtilities.getJJServer().getConnectedClientCount() + " Client-Anzahl: " + clientCount + " Laufzeit " + (System.currentTimeMillis() - tStart) + " ms" );
            DatabaseConfigInfoList databaseConfigInfoList = DATABASE_CONFIG_INFO_LIST.get();
            // HDS is skipped because its count is logged above as clientCount. SMS gets its own
            // label only while ServerUtilities.isSMSavailable; otherwise it falls through to the
            // generic branch and is logged under its name.
            for( DatabaseConfigInfo dbInfo : databaseConfigInfoList )
            {
                if( ServerUtilities.isSMSavailable && "SMS".equals( dbInfo.getDbName() ) )
                {
                    HDLogger.info( "SMS DB Sessions: " + ServerUtilities.getJJServer().getConnectedHostNames( "SMS" ).size() );
                    continue;
                }
                else if( !"HDS".equals( dbInfo.getDbName() ) )
                {
                    HDLogger.info( dbInfo.getDbName() + " DB Sessions: " + ServerUtilities.getJJServer().getConnectedHostNames( dbInfo.getDbName() ).size() );
                }
            }
        }
        catch( Exception e )
        {
            ServerUtilities.systemOut( "AutoProcess abgebrochen", e, "Exception in AutoProcess - Methode" );
            HDLogger.error( new HelpDeskServerException( e, HelpDeskErrorCodes.UNFINISHED_PROCESS_ERROR ) );
        }
        finally
        {
            if( stRea != null )
            {
                try
                {
                    rsRea.close();
                }
                catch( Throwable e )
                {
                }
                try
                {
                    stRea.close();
                }
                catch( Throwable e )
                {
                }
            }
            if( st != null )
            {
                try
                {
                    st.close();
                }
                catch( Throwable e )
                {
                }
            }
        }
        // Also reached after a caught Exception, so the watchdog stops at its next poll.
        finish = true;
    }

    /**
     * An interrupt is logged and ends the pause early.
     */
    private void wait300()
    {
        try
        {
            Thread.sleep( 300 );
        }
        catch( InterruptedException e )
        {
            ServerUtilities.systemOut( "AutoProcess - wait300", e, "Sleep in AutoProcess durch anderen Thread unterbrochen." );
        }
    }

    /**
     * Keeps only the newest protocol rows: a maximum ProID of 5000 gives minProID 4000, so rows
     * 4000 to 5000 stay. On an empty table max returns NULL, getInt yields 0 and the bound becomes
     * -1000. A failure is rethrown with the bound in its message and the original chained via
     * setNextException.
     */
    @SuppressFBWarnings( value = "SQL_INJECTION_JDBC", justification = "Injection check passed - no code can be injected via INTEGER" )
    private void top1000Proto( Connection con ) throws SQLException
    {
        ResultSet rs = null;
        Statement st = null;
        int minProID = 0;
        try
        {
            st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
            rs = st.executeQuery( "SELECT max(ProID) FROM tblProtokoll" );
            rs.next();
            minProID = rs.getInt( 1 ) - 1000;
            st.execute( "DELETE FROM tblProtokoll WHERE ProID < " + minProID );
        }
        catch( SQLException e )
        {
            SQLException sqle = new SQLException( "Client-Protokollkürzung abgebrochen, Query: top1000ProtoUpdate " + minProID, e.getSQLState(), e.getErrorCode() );
            sqle.setNextException( e );
            throw sqle;
        }
        finally
        {
            // rs or st is still null if an earlier call failed; the resulting exception is
            // swallowed like any close error.
            try
            {
                rs.close();
            }
            catch( Throwable e )
            {
            }
            try
            {
                st.close();
            }
            catch( Throwable e )
            {
            }
        }
    }

    /**
     * Queues a ResubmissionExecuter on TimelineJobExecuter for each bundle with Status 150, a
     * non-zero Master on its tblAuftraege row, and a WiedervorlageDatum before the cut-off.
     * Example: tStart 1,000,000 gives a cut-off of 1,600,000, so both overdue bundles and those
     * due in the next ten minutes are queued.
     */
    private void wiederVorlage( Connection con ) throws SQLException
    {
        String queryExecution = "SELECT tblBuendel.BunID, tblBuendel.WiedervorlageDatum"
                                + " FROM tblBuendel INNER JOIN tblAuftraege ON tblBuendel.BunID = tblAuftraege.AufID"
                                + " WHERE tblBuendel.Status = 150 AND tblAuftraege.Master <> 0 AND WiedervorlageDatum < ?";
        PreparedStatement pst = null;
        ResultSet rs = null;

        pst = con.prepareStatement( queryExecution );
        pst.setTimestamp( 1, new Timestamp( tStart + TEN_MINUTES ) );
        rs = pst.executeQuery();
        while( rs.next() )
        {
            ResubmissionExecuter executer = new ResubmissionExecuter( rs.getInt( "BunID" ), rs.getTimestamp( "WiedervorlageDatum" ) );
            TimelineJobExecuter.getInstance().addJob( executer );
        }

        try
        {
            rs.close();
        }
        catch( Throwable e )
        {
        }
        try
        {
            pst.close();
        }
        catch( Throwable e )
        {
        }
    }

    public static int getClientCount()
    {
        return clientCount;
    }
}
