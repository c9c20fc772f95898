package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AdditionalComponentsExtension;

/**
 * Proxy extension class to add new components to comment and access public infos.
 */
public class CommentComponentsExtension extends AdditionalComponentsExtension
{

    /**
     * Private standard constructor. Reduce visibility in order to use only parameter given constructor.
     */
    private CommentComponentsExtension()
    {
        // Null id and class are placeholders that exist only for deserialization.
        super( null, null );
    }

    /**
     * Create a new extension that add a components to comment using a {@link JPanel} hook component giving as <code>extensionClass</code>.
     * <br>
     * To change the place of the new hook component you can use the definition in /configuration/project.xml. In this xml file
     * you can give the components show up above, below, in-front or in a extra scroll-pane. This file will be auto generated
     * after first start. Now you find it as "commentComponentFroup" and you can use given group id in configuration and your
     * extension code.
     *
     * @param extensionID has to be unique per plugin
     * @param extensionClass the link to the extension class
     */
    public CommentComponentsExtension( String extensionID, String extensionClass )
    {
        // The hook class is given by name and resolved later; a misspelled name fails only when
        // the component is created, not here.
        super( extensionID, extensionClass );
    }

}
