package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.DialogTabExtension;

/**
 * Current tab extension implementation to inject the user tab
 *
 */
public class OptionsDialogTabExtension extends DialogTabExtension
{

  /**
   * Expected to hold one of the DialogType constants; the value is not checked against them.
   */
  private String dialogType;

  /**
   * private constructor for proper deserialization
   */
  private OptionsDialogTabExtension()
  {
    // dialogType also stays null in this instance.
    super( null, null );
  }

  /**
   * Create a new extension that add a so called Tab-Page to {@link OptionsDialog}
   *
   * @param extensionId has to be unique per plugin
   * @param dialogType the type of the dialog, see {@link com.inet.helpdesk.plugin.constants.DialogType}
   * @param dialogBaseClass the link to {@link AbstractContentPanel}
   */
  public OptionsDialogTabExtension( String extensionId, String dialogType, String dialogBaseClass )
  {
    // The base class receives only the id and the panel class; the dialog type is kept here
    // because the base class has no slot for it.
    super( extensionId, dialogBaseClass );
    // Any string is accepted, and a value that matches no DialogType constant is stored as given.
    this.dialogType = dialogType;
  }

  /**
   * @return various possible Dialog Type
   */
  public String getDialogType()
  {
    return this.dialogType;
  }
}
