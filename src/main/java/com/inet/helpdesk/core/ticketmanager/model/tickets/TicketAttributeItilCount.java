/*
 * Computes a ticket's ITIL link count on demand from the ItilLinkManager instead of storing it.
 * End users of a slave ticket see the master ticket's count.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.plugin.ServerPluginManager;

import javax.annotation.Nonnull;

/**
 * {@link GeneratedTicketAttribute} for ticket attribute id {@link #KEY}.
 */
public class TicketAttributeItilCount extends GeneratedTicketAttribute<Integer> {

  public static final String KEY = "itillinkcount";

  /**
   * Creates a new instance
   */
  public TicketAttributeItilCount() {
    super(KEY);
  }

  @Override
  public Integer getValueFor(int ticketId) {
    // The manager is looked up from the plugin manager on every call rather than cached in a
    // field.
    return ServerPluginManager.getInstance().getSingleInstance(ItilLinkManager.class).getItilLinkCount(ticketId);
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(@Nonnull TicketVOSingle master, @Nonnull TicketVOSingle slave) {
    return master;
  }

}
