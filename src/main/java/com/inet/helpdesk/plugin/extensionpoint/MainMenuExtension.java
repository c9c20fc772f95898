package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.MenuExtension;

/**
 * Proxy extension class to add a new Menu to main-window and access public infos.
 */
public class MainMenuExtension extends MenuExtension
{
    /**
     * A constant value that can be used as value for {@link MenuExtension#setAbstractGroup(String)}. If the new menu should placed in the
     * settings menu use this value.
     */
    public static final String GROUP_SETTINGS = "GROUP_SETTINGS";

    /**
     * A constant value that can be used as value for {@link MenuExtension#setAbstractGroup(String)}. If the new menu should placed in the
     * user menu use this value.
     */
    public static final String GROUP_USER = "GROUP_USER";

    /**
     * A constant value that can be used as value for {@link MenuExtension#setAbstractGroup(String)}. If the new menu should placed in the
     * templates menu use this value.
     */
    public static final String GROUP_TEMPLATE = "GROUP_TEMPLATE";


    /**
     * A constant value that can be used as value for {@link MenuExtension#setAbstractGroup(String)}. If the new menu should placed in the
     * inquiry and logs menu use this value.
     */
    public static final String GROUP_INQUIRY_AND_LOGS = "GROUP_INQUIRY_AND_LOGS";

    /**
     * Standard constructor with no parameters. Needed for extension updates.
     */
    public MainMenuExtension(){
        // Unlike most siblings this constructor is public, because extension updates need a
        // no-argument constructor; every field stays null.
        super(null,null,null,null);
    }

    /**
     * create a new extension that add a menu to main-window
     * <br>
     * To change the place of the new menu-item you can use the definition in /configuration/project.xml. In this xml file
     * you can give the menu item show up in one of two menu-bars as last or in special group.
     * <br>
     * This file will be auto generated after first start. In this file you find it as "mainMenu" and you can use given fragment in configuration and your extension code.
     *
     * @param extensionID
     *            has to be unique per plugin
     * @param actionClass
     *            the link to the {@link AbstractAction} class
     * @param text
     *            the headline to show in menu-bar
     * @param iconPath
     *            the icon to show in menu-bar
     */
    public MainMenuExtension( String extensionID, String actionClass, String text, String iconPath )
    {
        // The text and icon are only stored; the placement comes from the "mainMenu" entry or from
        // a GROUP_ constant given through setAbstractGroup.
        super( extensionID, actionClass, text, iconPath );
    }

}
