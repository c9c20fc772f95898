package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Extension point to force update of values in the dispatching gui depending on a given ticket and a changing editor
 * field. During a change of a editor a field can override this method which invoke the data update method of this
 * class. It is allowed to override a update call with an empty interface implementation. But we loose the possibility
 * to do something special for each editor.
 * 
 *
 */
public class TicketDispatchingGUIDataUpdateExtension extends CreateInstanceExtension
{

    /**
     * private constructor with empty strings
     */
    private TicketDispatchingGUIDataUpdateExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null );
    }

    /**
     * create a new extension that add a possibility to force a data update during field changes
     * 
     * @param extensionID has to be unique per plugin
     * @param updateClass the class that implements {@link TicketDataUpdater}
     */
    public TicketDispatchingGUIDataUpdateExtension( String extensionID, String updateClass )
    {
        // The update class is referenced only by name and resolved later.
        super( extensionID, updateClass );
    }

}
