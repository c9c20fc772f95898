package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AdditionalComponentsExtension;

/**
 * Proxy extension class to add additional components to a inquiry.
 */
public class InquiryComponentsExtension extends AdditionalComponentsExtension
{

    /**
     * Private standard constructor. Reduce visibility in order to use only parameter given constructor.
     */
    private InquiryComponentsExtension()
    {
        // Null placeholders used only for deserialization.
        super( null, null );
    }

    /**
     * create a new extension that add a components to window using a {@link JPanel} hook component giving as <code>extensionClass</code>.
     * <br>
     * To change the place of the new hook component you can use the definition in /configuration/project.xml. In this xml file
     * you can give the components show up above, below, in-front or in a extra scroll-pane. This file will be auto generated
     * after first start. Now you find it as "inquiryComponentGroup" and you can use as fragment name in your configuration.
     *
     * @param extensionID has to be unique per plugin
     * @param extensionClass the link to the extension class
     */
    public InquiryComponentsExtension( String extensionID, String extensionClass )
    {
        // The position is configured under "inquiryComponentGroup"; only the id and class are
        // stored here.
        super( extensionID, extensionClass );
    }

}
