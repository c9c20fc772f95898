package com.inet.helpdesk.config;

/**
 * Configuration of addons.
 */
public class AddonConfigList extends ConfigList<AddonConfig> {

  /**
   * Load value as a json object.
   *
   * @param str the json data
   * @return the config list
   */
  public static AddonConfigList valueOf( String str ) {
    // Delegates to the generic loader with the concrete class so the parsed result is typed as
    // AddonConfigList.
    return valueOf( str, AddonConfigList.class );
  }
}
