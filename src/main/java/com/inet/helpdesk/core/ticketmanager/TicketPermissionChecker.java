package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.permissions.AccessDeniedException;

/**
 * Functions, that verify the permissions of the current user to perform actions on a ticket
 * 
 *
 */
public interface TicketPermissionChecker
{

  /**
   * Check whether the ticket is readable for the current user
   * 
   * @param ticketID ID of the ticket to check
   * @return true if current user can read this ticket, false otherwise.
   */
  boolean checkCurrentUserCanReadTicket( int ticketID );

  /**
   * Check whether a rea step is readable for the current user
   * 
   * @param reastepID ID of the reastep to check
   * @return true if current user can read this rea step, false otherwise.
   */
  boolean checkCurrentUserCanReadReaStep( int reastepID );

  /**
   * Check whether the ticket is writable for the current user
   * 
   * @param ticketID ID of the ticket to check
   * @return true if current user can write this ticket, false otherwise.
   */
  boolean checkCurrentUserCanWriteTicket( int ticketID );

  /**
   * Check whether the current user is logged as a dispatcher user
   *
   * @throws AccessDeniedException when the dispatcher status is not given to the current user
   */
  void throwExceptionIfCurrentUserIsNotDispatcher()
    throws AccessDeniedException;

  /**
   * @param ticketID the ticket to check
   * 
   * @return true if current user can change owner in ticket of ticketID
   */
  boolean checkCanChangeOwnerInTicket( int ticketID );

  /**
   * Collect all informations about user permissions for a given ticket.
   * 
   * @param ticketID the ticket we want to query about name, email
   * @return an object that stores a few permissions to edit the ticket already loaded of element to check
   *         @throws AccessDeniedException if user wants to see a ticket that is not visible for him.
   * 
   */
  TicketPermissionContext getTicketPermissionInfo( int ticketID )
    throws AccessDeniedException;

  /**
   * Collect all informations about user permissions for a given ticket.
   * 
   * @param ticket the ticket we want to query about name, email
   * @return an object that stores a few permissions to edit the ticket already loaded of element to check
   *         @throws AccessDeniedException if user wants to see a ticket that is not visible for him.
   * 
   */
  TicketPermissionContext getTicketPermissionInfo( TicketVO ticket )
    throws AccessDeniedException;

  /**
   * Check whether the current user is set as the technician for the department
   *
   * @return true when the current user is a dispatcher
   */
  boolean isDispatcher();

}
