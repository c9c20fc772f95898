package com.inet.helpdesk.config;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.plugin.ServerPluginManager;

import java.util.List;

/**
 * Converts settings of older versions to the current meaning once the database is connected.
 */
public class ServerPropertiesConverter
{
    /**
     * The escalation warning was once set as the status a ticket gets; now it is the action that sets
     * that status (an action with an end status between 101 and 149). If the stored value is not such an
     * action but an action leads to the stored status, the setting is changed to that action.
     */
    public static void convertEscalationWarningStatusIfNeeded()
    {
        try
        {
            String stored = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.ESCALATION_WARNING_ACTION );
            int value = stored == null || stored.trim().isEmpty() ? -1 : Integer.parseInt( stored.trim() );
            if( value <= 0 )
            {
                return;
            }
            List<Action> actions = ServerPluginManager.getInstance().getSingleInstance( ServerDataConnector.class ).getAllActions();
            for( Action action : actions )
            {
                if( action.getId() == value && action.getStateId() >= 101 && action.getStateId() <= 149 )
                {
                    return; // already an action
                }
            }
            for( Action action : actions )
            {
                if( action.getStateId() == value && !action.isDeleted() )
                {
                    ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.ESCALATION_WARNING_ACTION, String.valueOf( action.getId() ) );
                    HDLogger.info( "Escalation warning status " + value + " converted to the action " + action.getId() );
                    return;
                }
            }
        }
        catch( Exception e )
        {
            HDLogger.error( e );
        }
    }
}
