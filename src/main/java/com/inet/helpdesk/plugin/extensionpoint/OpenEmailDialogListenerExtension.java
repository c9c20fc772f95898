package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Extension point which is called when a email dialog is opened.
 *
 */
public class OpenEmailDialogListenerExtension extends CreateInstanceExtension
{

    /**
     * Create a new extension point for the class that create a instance {@link OpenEmailDialogListener} to get notified
     * about every open dialog
     *
     * @param extensionID has to be unique per plugin
     * @param className the class that implements the {@link OpenEmailDialogListener} and will be invoked
     */
    public OpenEmailDialogListenerExtension( String extensionID, String className )
    {
        // The listener class is stored by name and instantiated later, once per registration.
        super( extensionID, className );
    }

    /**
     * private constructor for reflection and deserialize
     */
    private OpenEmailDialogListenerExtension()
    {
        // Null placeholders used for reflection and deserialization.
        super( null, null );
    }

}
