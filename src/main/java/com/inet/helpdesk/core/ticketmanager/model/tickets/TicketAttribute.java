package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.Field;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds information about an attribute/field of a ticket.
 *
 * @param <VALUE> the Type to be used to store the values of the ticket attribute
 */
@InternalApi
public abstract class TicketAttribute<VALUE> extends Field<VALUE> {
  /**
   * Creates a new instance
   *
   * @param key the logical key (identifier) of this ticket attribute.
   */
  public TicketAttribute(@Nonnull String key) {
    // Delegates with a null default, so attributes built this way have no default value.
    this(key, null);
  }

  /**
   * Creates a new instance
   *
   * @param key          the logical key (identifier) of this ticket attribute
   * @param defaultValue the default value
   */
  public TicketAttribute(@Nonnull String key, VALUE defaultValue) {
    super(key, defaultValue);
  }

  /**
   * Creates a new instance
   *
   * @param searchTag the {@link SearchTag} for searching this ticket attribute
   */
  public TicketAttribute(@Nonnull SearchTag searchTag) {
    // Same as the key constructor, but the key and search settings come from the given tag; no
    // default value.
    this(searchTag, null);
  }

  /**
   * Creates a new instance
   *
   * @param searchTag    the {@link SearchTag} for searching this ticket attribute
   * @param defaultValue the default value
   */
  public TicketAttribute(@Nonnull SearchTag searchTag, VALUE defaultValue) {
    super(searchTag, defaultValue);
  }

  /**
   * Information about the storage location of the attribute. You should only use this for attributes that are in the DB
   *
   * @return the storage location data. Defaults to <code>null</code>, that means "derived attribute".
   */
  @Nullable
  public StorageLocationInfo<VALUE> getStorageLocationInfo() {
    return null;
  }


  /**
   * Returns the Ticket that contains the valid attributes to be shown to an end user when this attribute is used on
   * a slave ticket.
   *
   * @param masterTicket the master ticket
   * @param slaveTicket  the slave ticket
   * @return the ticket to be shown to a end user
   */
  @Nonnull
  public abstract TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle masterTicket,
                                                                        @Nonnull TicketVOSingle slaveTicket);

}
