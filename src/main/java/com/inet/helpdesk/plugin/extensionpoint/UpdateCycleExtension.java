package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * Extension Point to get an class which starts a thread with a certain interval
 *
 */
public class UpdateCycleExtension extends AbstractExtension
{
    private String extensionClass;

    /**
     * Prevent default constructor use.
     */
    private UpdateCycleExtension()
    {
        // Never called. It blocks the default constructor, so an instance always has an id and a
        // class name.
        super( null );
    }

    /**
     * 
     * @param extensionID {@inheritDoc}
     * @param extensionClass the class that is to be executed
     */
    public UpdateCycleExtension( String extensionID, String extensionClass )
    {
        super( extensionID );
        // The value is stored as a class name only. Creating and running that class happens
        // outside this class.
        this.extensionClass = extensionClass;
    }

    /**
     * Get the extensionClass.
     * 
     * @return the class, the class which is to be executed
     */
    public String getExtensionClass()
    {
        // Returns the constructor value unchanged. It may be null if null was passed.
        return extensionClass;
    }
}
