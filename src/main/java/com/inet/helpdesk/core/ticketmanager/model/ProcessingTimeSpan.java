package com.inet.helpdesk.core.ticketmanager.model;

/**
 * The span of time a REA step was processed in, as milliseconds since the epoch.
 */
public interface ProcessingTimeSpan
{

  /**
   * @return the start of the processing
   */
  long getStart();

  /**
   * @return the end of the processing
   */
  long getEnd();
}
