/*
 * Renames or removes outdated plugin ids in the stored map of activated plugins. The setting is
 * parsed from JSON into a map of plugin id to enabled state, rewritten by a fixed sequence of
 * replacements, and stored back as JSON, even when no id changed. If the JSON cannot be parsed,
 * the error is logged and the setting is left untouched.
 */
package com.inet.helpdesk.plugin;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Migrates old plugin ids in the activated plugins setting
 */
class PluginsIdMigrator implements ConfigurationMigrator {

    @SuppressWarnings( "unchecked" )
    @Override
    public void migrate( Configuration config ) {
        String pluginsString = config.get( ConfigKey.PLUGINS_ACTIVATED.getKey(), ConfigKey.PLUGINS_ACTIVATED.getDefault() );
        if( pluginsString != null ) {
            Map<String, Boolean> activated;
            try {
                activated = (Map<String, Boolean>)new Json().fromJson( pluginsString,
                                                                       new JsonParameterizedType( Map.class, new Type[] { String.class, Boolean.class } ) );

                // remove htmlclient
                replacePluginId( activated, "htmlclient", null );
                // Order matters when both spellings of an old id are present: the later
                // replacement overwrites the new id, so the state of "htmlclient.ticketlist" wins
                // over "htmlclient_ticketlist".
                replacePluginId( activated, "htmlclient_ticketlist", "ticketlist" );
                replacePluginId( activated, "htmlclient.ticketlist", "ticketlist" );
                replacePluginId( activated, "htmlclient_knowledgebase", "knowledgebase" );
                replacePluginId( activated, "htmlclient.knowledgebase", "knowledgebase" );

                config.put( ConfigKey.PLUGINS_ACTIVATED.getKey(), new Json().toJson( activated ) );
            } catch( JsonException je ) {
                HDLogger.error( je );
            }

        }
    }

    /**
     * Moves the enabled state from the old id to the new one. An absent old id changes nothing. A
     * null new id simply drops the old entry. An existing entry under the new id is overwritten by
     * the old id's state.
     */
    private void replacePluginId( Map<String, Boolean> activated, String oldName, String newName ) {
        Boolean state = activated.remove( oldName );
        if( state == null ) {
            return;
        }
        if( newName == null ) {
            // remove is enough
            return;
        }
        activated.put( newName, state );
    }

}
