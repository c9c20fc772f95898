/*
 * Holds the list of tickets touched by one operation. It hands out one OperationChangedTicket per
 * existing ticket ID, creating it on the first request and reusing it after that. Each
 * createNewTicket call appends its own entry. The ID generator given here is shared with every
 * ticket created, which use it for new ticket and reaStep IDs.
 */
package com.inet.helpdesk.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.ticketmanager.internal.IDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class OperationModelImpl implements TicketOperationModel
{
  private List<OperationChangedTicket> changedTickets = new ArrayList<>();

  private IDGenerator                  idGenerator;

  public OperationModelImpl(IDGenerator idGenerator)
  {
    this.idGenerator = idGenerator;
  }

  @Override
  public List<OperationChangedTicket> getChangedTickets()
  {
    // Returns the live list, not a copy.
    return changedTickets;
  }

  @Override
  public OperationChangedTicket changeExistingTicket(int ticketId)
  {
    // Loads the current state through the ticket reader; an unknown ID is rejected rather than
    // treated as a new ticket.
    TicketVO vo = TicketManager.getReader().getTicket(ticketId);
    if (vo == null)
    {
      throw new IllegalArgumentException("Ticket does not exist: " + ticketId);
    }
    return changeExistingTicket(vo);
  }

  @Override
  public OperationChangedTicket changeExistingTicket(TicketVO vo)
  {
    // Searches the existing entries by old ticket ID, skipping new tickets because they have no
    // old ticket. If an entry for that ID exists, it is returned and the vo passed in is ignored.
    // For example, two calls with ID 42 return the same object.
    Optional<OperationChangedTicket> first = changedTickets.stream()
                                                           .filter(t -> !t.isNew()
                                                                        && t.getOldTicket()
                                                                            .get()
                                                                            .getID() == vo.getID())
                                                           .findFirst();
    if (first.isPresent())
    {
      return first.get();
    }

    OperationChangedTicket ticket = OperationChangedTicketImpl.createForTicket(vo, this);
    this.changedTickets.add(ticket);

    return ticket;

  }

  @Override
  public OperationChangedTicket createNewTicket(MutableTicketData ticketData,
                                                MutableTicketAttributes attributes)
  {
    // There is no deduplication: each call adds a ticket with a newly generated ID.
    OperationChangedTicket ticket = OperationChangedTicketImpl.createForNewTicket(ticketData,
                                                                                  attributes,
                                                                                  this);
    this.changedTickets.add(ticket);
    return ticket;
  }

  public IDGenerator getIdGenerator()
  {
    return idGenerator;
  }

  @Override
  public String toString()
  {
    return "ChangedTickets: " + this.changedTickets.toString();
  }
}
