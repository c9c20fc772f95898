package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.ActionExtension;

/**
 * Extension to handle new options in Report view. This class contains various possibilities to show user hints and
 * trigger operations. Cause the main reports list is wrapped in a {@link TreeNodeExtension} we need at least the
 * setKeyNodeBinding method to place the new action in the right branch and not in an arbitrary place.
 *
 */
public class ReportTreeNodeActionExtension extends ActionExtension
{

  /**
   * Binding to show the action within the chosen branch
   */
  public static final String KEY_NODE_BINDING = "keyNodeBinding";

  /**
   * Default constructor for deserialization
   */
  public ReportTreeNodeActionExtension()
  {
    // Public with all nulls so that deserialization can create it; the properties are filled in
    // afterwards.
    super( null, null, null, null );
  }

  /**
   * Constructor to create and register this extension in a plug-in
   *
   * @param extensionId a unique identifier
   * @param actionClass the class of the action that is executed when this extension is triggered
   * @param text the common description of the extension
   * @param iconPath a relative path to an icon in the resources folder
   */
  public ReportTreeNodeActionExtension( String extensionId, String actionClass, String text, String iconPath )
  {
    super( extensionId, actionClass, text, iconPath );
  }

  /**
   * @param keyNode the binding key to the tree node extension
   */
  public void setKeyNodeBinding( String keyNode )
  {
    // The binding is kept in the action properties under KEY_NODE_BINDING; calling it again
    // overwrites the earlier value.
    addActionProperty( KEY_NODE_BINDING, keyNode );
  }

  /**
   * @return the binding to the tree node extension
   */
  public String getKeyNodeBinding()
  {
    // Returns null if setKeyNodeBinding was never called.
    return getActionProperties().getProperty( KEY_NODE_BINDING );
  }

}
