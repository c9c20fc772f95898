package com.inet.helpdesk.config;

/**
 * An enum for bundling tickets 
 */
public enum BundleBehavior
{
  /**
   * Each constant restricts which tickets may be bundled together.
   */
  sameLocationOnly,
  sameOwnerOnly,
  sameEmailDomainOnly,
  alwaysAllow;
}
