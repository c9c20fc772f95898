package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;

/**
 * The Configuration List for the actions
 */
public class ActionList extends ConfigList<ActionVO> {


    /**
     * Load value as a json object.
     *
     * @param str the json data
     * @return the action list
     */
    public static ActionList valueOf( String str ) {
        // Delegates to the generic loader with the concrete class so the parsed result is typed as
        // ActionList.
        return valueOf( str, ActionList.class );
    }
}
