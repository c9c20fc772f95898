package com.inet.helpdesk.core.ticketmanager;

/**
 * Factory for setting up a ticket manager.
 * 
 * 
 */
public interface TicketManagerFactory
{
  /**
   * create completely initialized TicketManager.
   * 
   * @return group of predefined access components.
   */
  public TicketManagerComponents create();
}
