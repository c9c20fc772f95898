package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Extension point that makes it possible to set an alternative to the default main window.
 * 
 *
 */
public class MainDialogExtension extends CreateInstanceExtension
{

    /**
     * create a new extension that add to the possibility of replace the main dialog
     * 
     * @param extensionID has to be unique per plugin
     * @param dialogClass the link to the extension class
     */
    public MainDialogExtension( String extensionID, String dialogClass )
    {
        // The dialog class is kept only by name; the default window is replaced only where this
        // extension is read.
        super( extensionID, dialogClass );
    }

    /**
     * Creates an empty instance of {@link MainDialogExtension} for deserialization.
     */
    private MainDialogExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null );
    }

}
