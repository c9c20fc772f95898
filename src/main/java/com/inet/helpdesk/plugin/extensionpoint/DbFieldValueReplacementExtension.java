package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;

/**
 * Extension point to add new {@link UserDbFieldValueReplacement} and {@link ResourceDbFieldValueReplacement} to generate <br>
 * values for e-mail text over template.
 * 
 * 
 */
public class DbFieldValueReplacementExtension extends CreateInstanceExtension
{
  /**
   * private constructor with empty strings
   */
  private DbFieldValueReplacementExtension()
  {
    // Null placeholders used only for deserialization.
    super( null, null );
  }

  /**
   * create a new extension that add a possibility to generate new placeholders for templates
   * 
   * @param extensionID has to be unique per plugin
   * @param replacementClass the class that replace a DB id with a human readable text for substitute
   */
  public DbFieldValueReplacementExtension( String extensionID, String replacementClass )
  {
    // Only the class name is recorded; instantiation happens later through the
    // CreateInstanceExtension mechanism.
    super( extensionID, replacementClass );
  }

}
