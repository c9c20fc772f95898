package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * A {@link ReaStepGeneratorExtension} object contain a class that store a ReaStepInterface object to HD internal
 * classes.
 *
 */
public class ReaStepGeneratorExtension extends AbstractExtension
{

  private final String generatorClass;

  /**
   * Default constructor is not allowed to provide correct setup for extension id
   */
  @SuppressWarnings( "unused" )
  private ReaStepGeneratorExtension()
  {
    // The final field must be assigned even in this deserialization constructor, so it is set to
    // null.
    super( null );
    this.generatorClass = null;
  }

  /**
   * Only allowed constructor to use Extension functionality at all
   *
   * @param extensionId has to be unique per plugin
   * @param generatorClass the class that implements {@link ReaStepInterface} and store them to HD internal classes
   */
  public ReaStepGeneratorExtension( String extensionId, String generatorClass )
  {
    super( extensionId );
    // Stored without a null check, so getGeneratorClass can return null.
    this.generatorClass = generatorClass;
  }

  /**
   * @return the generatorClass
   */
  public String getGeneratorClass()
  {
    return generatorClass;
  }

}
