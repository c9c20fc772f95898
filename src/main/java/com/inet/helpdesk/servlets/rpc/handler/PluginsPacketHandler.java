/*
 * Answers the StartInfo command with the web user's login name, the client plugins offered by all
 * PluginEntryPoint extensions and the configured product name as frame title. A veto from the
 * server initializer with a non-empty message is raised as an IllegalStateException instead of an
 * answer. The response is built through UserResponseCreator, so it needs a current user. If
 * building fails, a fallback response with the same login name and no plugins is returned.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import com.inet.authentication.LoginProcessor;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.servlets.rpc.AbstractPacketHandler;
import com.inet.helpdesk.plugin.PluginEntryPoint;
import com.inet.helpdesk.plugin.StartInfoResponse;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.veto.VetoStatus;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * PacketHandler for plugin initialization.
 */
public class PluginsPacketHandler extends AbstractPacketHandler<Void, StartInfoResponse> {

    /**
     * The product name from the configuration, sent as the frame title.
     */
    private static final ConfigValue<String> FRAME_TITLE = new ConfigValue<String>( ConfigKey.PRODUCT_NAME );

    private final ServerInitializerStatus status;

    private final ServerPluginManager pluginManager;

    private final UserResponseCreator responseCreator;

    /**
     * Looked up on the first request and kept for later requests.
     */
    private UserDataConnector dataConnector;

    /**
     * @param status the InitializerStatus
     * @param pluginManager the PluginManager
     * @param responseCreator the ResponseCreator
     */
    public PluginsPacketHandler( ServerInitializerStatus status,
                                ServerPluginManager pluginManager,
                                UserResponseCreator responseCreator )
    {
        this.status = status;
        this.pluginManager = pluginManager;
        this.responseCreator = responseCreator;
    }

    @Override
    public String getCommand() {
        return "StartInfo";
    }

    @Override
    public StartInfoResponse handle( HttpServletRequest request, Void input )
    {
        if (dataConnector == null) {
            dataConnector = pluginManager.getSingleInstance( UserDataConnector.class );
        }
        // Unlike in the servlet, a veto with a null or empty message is passed over here and the
        // normal response is built.
        if(status != null) {
            final VetoStatus currentVeto = status.getCurrentVeto();
            if( currentVeto != null ){
                final String msg = currentVeto.getMessage();
                if(msg != null && msg.length() > 0){
                    // Thrown outside the try, so it does not become the fallback response and
                    // reaches the caller.
                    throw new IllegalStateException(msg);
                }
            }
        }
        final LoginProcessor loginProcessor = LoginProcessor.getCurrent();
        // Null when no LoginProcessor is current for this request.
        final String webUserName = loginProcessor != null ? loginProcessor.getLoginID() : null;
        try
        {
            // createWithFactory throws when there is no current user, which ends in the catch
            // below; the lambda itself uses neither the user nor the locale.
            return responseCreator.createWithFactory( (user, locale) ->
            {
                ArrayList<ClientPlugin> list = getClientPlugins();
            StartInfoResponse info = new StartInfoResponse( webUserName, list );
            info.setFrameTitle(FRAME_TITLE.get());
            return info;
            });

        }
        catch( Exception e )
        {
            HDLogger.error(e);
            // Fallback answer: the login name is kept but the plugin list is empty.
            return new StartInfoResponse( webUserName, new ArrayList<ClientPlugin>());
        }
    }

    /**
     * Collects plugins from each entry point. A Throwable from one entry point is logged and its
     * plugins are left out, so the list can be partial.
     */
    private ArrayList<ClientPlugin> getClientPlugins()
    {
        ArrayList<ClientPlugin> plugins = new ArrayList<>();
        List<PluginEntryPoint> entyPoints = pluginManager.get( PluginEntryPoint.class );
        for (PluginEntryPoint p : entyPoints)
        {
            try
            {
                plugins.addAll( p.getClientPlugins() );
            }
            catch( Throwable er)
            {
                HDLogger.error(er);
            }
        }

        return plugins;
    }

}
