package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * An extension to add a hyperlink handler
 */
public class HyperlinkHandlerExtension extends AbstractExtension
{
  /**
   * Holds only a class name; nothing here loads or checks it.
   */
  private String extensionClass;

  /**
   * Null id for deserialization; extensionClass stays null until it is filled in.
   */
  private HyperlinkHandlerExtension()
  {
    super( null );
  }

  /**
   * Create a new extension that adds a hyperlink handler
   *
   * @param extensionID has to be unique per plugin
   * @param extensionClass the link to the extension class
   */
  public HyperlinkHandlerExtension( String extensionID, String extensionClass )
  {
    super( extensionID );
    // Stored without validation, so getExtensionClass may return null.
    this.extensionClass = extensionClass;
  }

  /**
   * @return the className of the {@link LinkOpenedEventHandler} instance
   */
  public String getExtensionClass()
  {
    return extensionClass;
  }
}
