package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * A ReaStepEditingExtension object is able to veto to remove a ReaStep from the editor. (e.g. provide function to recover the ReaStep after removal).
 *
 */
public class ReaStepEditingExtension extends CreateInstanceExtension
{
  /**
   * Creates an empty instance of {@link ReaStepEditingExtension} for deserialization.
   */
  private ReaStepEditingExtension()
  {
    // Null placeholders used only for deserialization.
    super( null, null );
  }

  /**
   * It is necessary to misuse the {@link CreateInstanceExtension} structure. The only thing we not provide here is the
   * create function. Instead needs it to be available a attribute in {@link ReaStep} where it is possible to store a
   * serialized {@link ReaStepInterface} that this extension can create later on.
   *
   * @param extensionID has to be unique per plugin
   * @param generatorClass the class that implements {@link ReaStepInterface} and store them to HD internal classes
   */
  public ReaStepEditingExtension( String extensionID, String generatorClass )
  {
    // The CreateInstanceExtension structure is reused here only to carry the generator class name.
    super( extensionID, generatorClass );
  }
}
