package com.inet.helpdesk.core.ticketmanager.model.tickets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ticket Attribute that has no own data, but has to be computed
 *
 * @param <VALUE> Type of the value to return from {@link #getValueFor(int)}
 */
public abstract class GeneratedTicketAttribute<VALUE> extends TicketAttribute<VALUE> {

  /**
   * The key alone identifies the attribute; no default value is passed, so it is null.
   */
  public GeneratedTicketAttribute(@Nonnull String key) {
    super(key);
  }

  /**
   * calculates the value of the field for the ticket with the given ID
   *
   * @param ticketId ID of the ticket
   * @return the calculated value or null
   */
  @Nullable
  public abstract VALUE getValueFor(int ticketId);

  @Override
  public final StorageLocationInfo<VALUE> getStorageLocationInfo() {
    // Always null, and final so no subclass can change it; a computed attribute never maps to a DB
    // column and its value comes from getValueFor instead.
    return null;
  }

  }
