package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.helpdesk.config.AddonConfigList;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

/**
 * Generic extension for addons.
 *
 */
public class AddonExtension extends AbstractExtension
{
  /**
   * Never null once the public constructor has run, because a missing configuration is replaced by
   * an empty list.
   */
  private AddonConfigList cfg;

  /**
   * Private constructor for deserialization
   */
  private AddonExtension()
  {
    // Leaves cfg null; only a deserializer is expected to fill it afterwards.
    super( null );
  }

  /**
   * @param extensionID has to be unique per plugin
   * @param cfg a advanced configuration
   */
  public AddonExtension( final String extensionID, final AddonConfigList cfg )
  {
    super( extensionID );
    // A null argument is turned into an empty list, so getConfig never returns null for objects
    // built this way.
    this.cfg = cfg != null ? cfg : new AddonConfigList();
  }

  /**
   * @return a advanced configuration
   */
  public AddonConfigList getConfig()
  {
    return cfg;
  }
}
