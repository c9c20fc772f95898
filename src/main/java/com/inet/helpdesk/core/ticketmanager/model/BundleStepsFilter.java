package com.inet.helpdesk.core.ticketmanager.model;

/**
 * Restricts REA query results based on whether they are used as bundle step templates or not
 */
public enum BundleStepsFilter
{
  /** Only find REAs that are set up as bundle step templates */
  WITH_BUNDLE_STEPS,
  /** Only find REAs that are NOT set up as bundle step templates */
  WITHOUT_BUNDLE_STEPS
}
