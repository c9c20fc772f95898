package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Extension point for {@link WorkflowTableModelCustomizer}s. Adds possibility to change the default workflow table model.
 */
public class WorkflowTableModelCustomizerExtension extends CreateInstanceExtension
{

    /**
     * Prevent default constructor use.
     */
    private WorkflowTableModelCustomizerExtension()
    {
        // Never called. It blocks the default constructor, so an instance always has an id and a
        // class name.
        super( null, null );
    }

    /**
     * @param extensionID the extension id
     * @param className the name of the customizer class
     */
    public WorkflowTableModelCustomizerExtension( String extensionID, String className )
    {
        // The customizer class name is stored by CreateInstanceExtension, which is responsible for
        // creating it.
        super( extensionID, className );
    }

}
