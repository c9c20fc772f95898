package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.model.tickets.generated.GeneratedAttributeChangeEventSender;

/**
 * Access interface for the ticket manager.
 * 
 * 
 */
public interface TicketManagerComponents
{
  /**
   * These named constants are for boolean dispatch arguments, so call sites read DO_DISPATCH or
   * DO_NOT_DISPATCH instead of a bare true or false.
   */
  public static final boolean DO_NOT_DISPATCH = false;

  public static final boolean DO_DISPATCH = true;

  /**
   * get manipulator for editing tickets.
   * 
   * @return the ticket manipulator.
   */
  public TicketManipulator getManipulator();

  /**
   * An instance to solve maintenance problems with the server data.
   *
   * @return the maintenance instance
   */
  public TicketMaintenance getMaintenance();

  /**
   * Get the all-access ticket reader
   *
   * @return the code for the system on the server may access all the data of all tickets and does not need
   *         the current user to have access
   */
  public TicketReaderForSystem getReaderForSystem();

  /**
   * get reader instance.
   * 
   * @return ticket reader implementation.
   */
  public TicketReader getReader();

  /**
   * get a state checker that can answer which actions are allowed in a step and similar possible Actions.
   * 
   * @return valid ActionChecker for this TicketManager instance.
   */
  public TicketActionChecker getActionChecker();

  /**
   * Get an element to check a users permission regarding a ticket and also in respect to a bundle the ticket is in.
   * 
   * @return an instance to check the permissions regarding tickets
   */
  public TicketPermissionChecker getTicketPermissionChecker();

  /**
   * Access to a object to manage vetos for ticket management
   *
   * @return the according instance
   */
  public TicketManagerVetoPower getVetoPower();

  /**
   * Access to inner workings (by the way that is not server internal, it is used for implementing extensions)
   *
   * @return the according instance
   */
  public TicketSubOperations getTicketInnerOperations();

  /**
   *
   * @return the element to fire events that some field was changed
   */
  public GeneratedAttributeChangeEventSender getGeneratedAttributeEventSender();

}
