package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.ticketview.TicketListState;
import com.inet.helpdesk.core.ticketview.TicketViewSearchCommandFactory;

import javax.annotation.Nonnull;

/**
 * Basisklasse fuer Monitore, die einen {@link TicketListState} und die zugehoerige
 * {@link TicketViewSearchCommandFactory} halten
 */
class BaseTicketListChangeMonitor {

  private TicketListState                  state;

  private TicketViewSearchCommandFactory factory;

  /**
   * Both fields start as passed, with no null check, and each can be replaced later through its
   * own setter without affecting the other.
   */
  BaseTicketListChangeMonitor( TicketListState state, TicketViewSearchCommandFactory factory )
  {
    this.state = state;
    this.factory = factory;
  }

  void setTicketListState( @Nonnull TicketListState state )
  {
    this.state = state;
  }

  /**
   * get {@link TicketListState}
   *
   * @return {@link TicketListState}
   */
  @Nonnull
  TicketListState getTicketListState()
  {
    return state;
  }

  /**
   * Liefert {@link TicketViewSearchCommandFactory} zurueck
   *
   * @return {@link TicketViewSearchCommandFactory}
   */
  TicketViewSearchCommandFactory getFactory()
  {
    return factory;
  }

  /**
   * Replaces only the factory; the held ticket list state stays unchanged.
   */
  void updateFactory( @Nonnull TicketViewSearchCommandFactory factory )
  {
    this.factory = factory;
  }
}
