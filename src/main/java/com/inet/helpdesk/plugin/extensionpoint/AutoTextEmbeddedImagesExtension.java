package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Extension point for adding {@link AutoTextEmbeddedImagesRetriever} instances.
 *
 */
public class AutoTextEmbeddedImagesExtension extends CreateInstanceExtension
{
  /**
   * Private standard constructor. Reduce visibility in order to use only parameter given constructor.
   */
  private AutoTextEmbeddedImagesExtension()
  {
    // Both the id and the class name stay null here, so this instance is only usable after
    // deserialization fills them.
    super( null, null );
  }

  /**
   * Create a new extension instance.
   *
   * @param extensionID has to be unique per plugin.
   * @param className the class name of an implementation of {@link AutoTextEmbeddedImagesRetriever}.
   */
  public AutoTextEmbeddedImagesExtension( String extensionID, String className )
  {
    // The class name is kept as a string and is not loaded or checked here.
    super( extensionID, className );
  }
}
