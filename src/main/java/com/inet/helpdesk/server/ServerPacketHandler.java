/*
 * Implements the server side of the client RPC interface ServerDataAccess, where each public
 * method answers one client request. Calls that need the database take a fresh JDBC connection
 * from the injected factory and close it in a finally block; field metadata goes through the
 * injected ServerDataConnector, and timelines go through the TimelineDataHandler plugin. The
 * polling call checkUpdateState reads a Properties bag of request keys, asks the shared controller
 * on ServerUtilities and the registered plugins for answers only to the keys present, and returns
 * them in a second bag. Most errors are logged and yield null or a partial answer, while
 * getFieldInformation and getTimelinesForTicket rethrow as IOException.
 */
package com.inet.helpdesk.server;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.PluginClientConnect;
import com.inet.plugin.PluginUpdateCallback;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import srv.AktualisierungCommand;
import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.controller.MetaController;
import srv.controller.OpenOrderController;
import srv.controller.TicketAccessController;
import srv.controller.UserSession;

/**
 * <p>
 * This class processes the server side RPC communication. Every method corresponds to a request from the client.
 * </p>
 */
public class ServerPacketHandler extends ProxyPacketHandler implements ServerDataAccess
{

    /**
     * Its config key also serves as the property name under which checkUpdateState sends the value
     * to the client.
     */
    private static final ConfigValue<Integer> ESCALATION_WARNING_ACTION =
        new ConfigValue<Integer>( HDConfigKeys.ESCALATION_WARNING_ACTION );

    /**
     * Source of the per-call connections used by getTicketLockHolder and checkUpdateState; each
     * call closes its own connection.
     */
    private final ConnectionFactory connectionFactory;

    /**
     * Used only by getFieldInformation.
     */
    private final ServerDataConnector serverData;

    /**
     * @param connectionFactory the factory of the JDBC connections
     * @param serverData the server access connector
     */
    public ServerPacketHandler( ConnectionFactory connectionFactory, ServerDataConnector serverData )
    {
        this.connectionFactory = connectionFactory;
        this.serverData = serverData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getRemoteInterface()
    {
        return ServerDataAccess.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getServerSettings()
    {
        return ServerUtilities.getClientSettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTicketLockHolder( int ticketID )
    {
        Connection con = null;
        try
        {
            con = connectionFactory.getConnection();
            // Command 4 takes two parameters, the ticket ID and the current user's ID, and only
            // the first column of the first row is read.
            AktualisierungCommand lockQuery = new AktualisierungCommand( 4, con );
            lockQuery.setInt( 1, ticketID );
            lockQuery.setInt( 2, HDUsersAndGroups.getUserID( UserManager.getInstance().getCurrentUserAccount() ) );
            ResultSet anzeige = lockQuery.executeQuery();
            // With no row the method falls through and returns null, the same result as after a
            // logged SQLException.
            if( anzeige.next() )
            {
                String lockholder = (String)anzeige.getObject( 1 );
                if( lockholder != null )
                {
                    // Keeps only the text after the last ';', so "A;B;C" becomes "C"; without a
                    // ';' lastIndexOf gives -1, +1 makes 0, and the whole string is kept.
                    lockholder = lockholder.substring( lockholder.lastIndexOf( ";" ) + 1 );
                }
                return lockholder;
            }
        }
        catch( SQLException e )
        {
            HDLogger.error( e );
        }
        finally
        {
            try
            {
                // Any Throwable from closing is ignored, including the case where getConnection
                // failed and con is still null, so the returned value is never replaced by a close
                // failure.
                con.close();
            }
            catch( Throwable t )
            {
                // ignore
            }
        }
        return null;
    }

    @Override
    public Properties checkUpdateState( Properties questions ) throws IOException
    {
        // Both IDs are parsed outside the try, so a missing or non-numeric UsrID or hdsession
        // throws NumberFormatException to the caller instead of being logged.
        Integer usrID = new Integer( questions.getProperty( "UsrID" ) );
        int hdsessionID = Integer.parseInt( questions.getProperty( "hdsession" ) );
        Properties answers = new Properties();
        // When the database is unreachable, the answer holds only LostConnection and no connection
        // is opened.
        if( !ServerUtilities.isDatabaseConnectionValid() )
        {
            answers.setProperty( "LostConnection", "true" );
            return answers;
        }
        Connection con = null; // Datenbank-Schnittstelle
        UserSession session = null;
        try
        {
            // The two defaults are set before the session lookup, so they are sent even when no
            // session is found.
            answers.setProperty( "opt_PriID",
                                 DefaultValueManagerImpl.getInstance().getPriorityDefault().toString() );
            answers.setProperty( "opt_PrioSelection",
                                 DefaultValueManagerImpl.getInstance().getSlaSettings().toString() );
            con = connectionFactory.getConnection();
            // With no controller or no matching session, nothing past the defaults is answered.
            session = ServerUtilities.conti == null
                            ? null
                            : ServerUtilities.conti.aktualisiereUserSession( hdsessionID, usrID.intValue() );
            if( session != null )
            {
                session.checkForMessage( answers );
                String orderchanges = questions.getProperty( "DIALOG101" ); // Message Order Modified
                String userchanges = questions.getProperty( "MODIFIED_USERS" ); // Message User Modified
                String settingsArray = questions.getProperty( "ALG_EINSTELLUNGEN" );
                String orderList = questions.getProperty( "DIALOG103" ); // Orderlist Updaterequest
                String sysTray = questions.getProperty( "systrayMsgs" ); // Systray
                // Each request key is optional; its presence alone decides which answers are
                // computed below.
                if( settingsArray != null )
                {
                    ServerUtilities.conti.noticeClientChanges( Integer.parseInt( settingsArray ) );
                }
                int[] changedUsers = OpenOrderController.convertToIntArray( userchanges );
                String answer = ServerUtilities.getOpenOrderController()
                                               .realizeUserDataChange( con, changedUsers,
                                                                       orderchanges != null ? session : null );
                if( answer.length() > 0 )
                {
                    answers.setProperty( "MODIFIED_USERS", answer );
                }
                // Only the presence of DIALOG2 matters; its value is not read.
                if( questions.getProperty( "DIALOG2" ) != null )
                {
                    answers.setProperty( "DIALOG2",
                                         ServerUtilities.getOpenOrderController().getUserOrderVersion( usrID ) );
                }
                if( questions.getProperty( "DIALOG10" ) != null )
                {
                    answers.setProperty( "DIALOG10",
                                         ServerUtilities.getOpenOrderController()
                                                        .getUserGroupChangesVersion( questions.getProperty( "DIALOG10" ) ) );
                }
                String licenceVersionRequest = questions.getProperty( "licencedata" );
                if( licenceVersionRequest != null )
                {
                    HdLicenseObserver.addLicenseData( answers, licenceVersionRequest );
                }

                ServerUtilities.conti.noticeDeviceChanges( questions.getProperty( "deviceschanged" ),
                                                           answers, session );
                ServerUtilities.conti.writeData( answers );

                if( questions.getProperty( "DIALOG100" ) != null )
                {
                    answers.setProperty( "DIALOG100",
                                         ServerUtilities.conti.fetchRequestsData( hdsessionID,
                                                                                  questions.getProperty( "DIALOG100" ) ) );
                }
                // Reported order changes also bring back the default location ID and the handling
                // of the opened orders, which writes into answers.
                if( orderchanges != null )
                {
                    answers.setProperty( "opt_GebID", ( (Integer)HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue() ).toString() );
                    int[] openedOrders = OpenOrderController.convertToIntArray( orderchanges );
                    TicketAccessController accessController = ServerUtilities.conti.getTicketAccessController();
                    accessController.handleOpenedOrders( session, openedOrders, answers );
                }
                // An order list request is answered with five keys together: the list version, the
                // tree view field, the timeline metadata change count, the escalation states and
                // the escalation warning action.
                if( orderList != null )
                {
                    answers.setProperty( "DIALOG103",
                                         ServerUtilities.getOpenOrderController().getVersion( orderList ) );
                    answers.setProperty( "clienttreeconfig",
                                         ServerUtilities.getOpenOrderController().getUserViewField() );
                    answers.setProperty( "timeline",
                                         String.valueOf( ( (TimelineDataHandler)ServerPluginManager.getInstance()
                                                                                                   .getSingleInstance( TimelineDataHandler.class ) ).getMetaDataChangeCount() ) );
                    answers.setProperty( "EskalationWerte",
                                         MetaController.getEscalationStates() );
                    answers.setProperty( ESCALATION_WARNING_ACTION.getConfigKey().getKey(),
                                         ESCALATION_WARNING_ACTION.get().toString() );
                }
                if( sysTray != null )
                {
                    ServerUtilities.getOpenOrderController()
                                   .fetchUserMessages( session, Integer.parseInt( sysTray ), answers );
                }
                // One try wraps the whole loop, so a failing observer ends the loop and later
                // observers add nothing; only replies of exactly two elements, key and value, are
                // copied.
                try
                {
                    List<PluginClientConnect> observerPlugins =
                        ServerPluginManager.getInstance().get( PluginClientConnect.class );
                    if( observerPlugins.size() > 0 )
                    {
                        for( PluginClientConnect observer : observerPlugins )
                        {
                            String[] message = observer.getMessageForSession( hdsessionID );
                            if( message != null && message.length == 2 )
                            {
                                answers.setProperty( message[0], message[1] );
                            }
                        }
                    }
                }
                catch( Throwable th )
                {
                    HDLogger.error( th );
                }
                List<PluginUpdateCallback> updatePlugins =
                    ServerPluginManager.getInstance().get( PluginUpdateCallback.class );
                if( updatePlugins.size() > 0 )
                {
                    for( PluginUpdateCallback plugin : updatePlugins )
                    {
                        // Each update plugin has its own try, so a failure is logged and the loop
                        // goes on with the next plugin.
                        try
                        {
                            Object versionObj = questions.get( plugin.getRequestKey() );
                            if( versionObj == null )
                                continue; // no update request from this client for this plugin
                            // The client sends the version it holds under the plugin's request
                            // key; a non-numeric value throws here and is logged, and a null data
                            // result adds no key.
                            long version = Long.parseLong( versionObj.toString() );
                            String data = plugin.getDataUpdate( version );
                            if( data != null )
                            {
                                answers.setProperty( plugin.getRequestKey(), data );
                            }
                        }
                        catch( Throwable th )
                        {
                            HDLogger.error( th );
                        }
                    }
                }
            }
        }
        catch( Exception ex)
        {
            // Any failure is logged, and the answers collected up to that point are still
            // returned.
            HDLogger.error( ex );
        }
        finally
        {
            try
            {
                con.close();
            }
            catch( Throwable t1 )
            {
                // no
            }
        }
        return answers;
    }

    @Override
    public FieldInformation getFieldInformation(final String language) throws IOException
    {
        try
        {
            // The language "xx" is replaced by the language of the calling thread's client locale.
            return serverData.getFieldInformation(language.equals("xx")? ClientLocale.getThreadLocale().getLanguage(): language );
        }
        catch(ServerDataException sde)
        {
            // The data layer exception is wrapped so the RPC interface only has to declare
            // IOException.
            throw new IOException(sde);
        }
    }
    
    @Override
    public ArrayList<TicketTimelineInformations> getTimelinesForTicket(int[] ticketIDs) throws IOException {
    		try {
    			// Any exception from the plugin lookup or the query, including a missing plugin,
    			// reaches the client as an IOException.
    			ArrayList<TicketTimelineInformations> result = ((TimelineDataHandler) ServerPluginManager.getInstance()
    					.getSingleInstance(TimelineDataHandler.class)).getTimelinesFor(ticketIDs);
	    		return result;
    		} catch (Exception ex) {
    	        throw new IOException( ex );
    		}
    }
}
