package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.ticketmanager.adapt.OldApiAdapter;
import com.inet.helpdesk.ticketmanager.search.TicketDataForIndexingVO;
import com.inet.helpdesk.ticketmanager.search.TicketSearchDataCache;
import com.inet.thread.EventDispatcher;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Single point for updating the index and dispatching events, because both have to happen
 * at the same time and in order!
 */
public class IndexUpdateAndEvents {

  private final TicketSearchDataCache searchDataCache;
  private final EventDispatcher<TicketEventListener> eventDispatcher = new EventDispatcher<>();

  /**
   * Creates the instance for the given search data cache
   * @param searchDataCache the cache to update
   */
  public IndexUpdateAndEvents(TicketSearchDataCache searchDataCache) {
    this.searchDataCache = searchDataCache;
  }

  /**
   * Handles the given result from a TicketChangeCollector
   * @param result
   * @param sendEventBundle true - events and index updates are dispatched, false - only index updates
   */
  public void handleTicketChangeCollectorResult( TicketChangeCollector.TicketChangeCollectorResult result, boolean sendEventBundle ) {
    //first all index/cache
    for(TicketDataForIndexingVO.TicketDataForIndexingVOPair pair : result.getDataForIndexing()) {
      TicketDataForIndexingVO oldData = pair.getOldData();
      TicketDataForIndexingVO newData = pair.getNewData();

      // A null old side marks a created ticket and a null new side a deleted one; each pair is
      // expected to have at least one side set.
      if(oldData == null){
        searchDataCache.ticketCreated(newData);
      }else if(newData == null) {
        searchDataCache.ticketDeleted(oldData);
      }else{
        searchDataCache.ticketUpdated(oldData, newData);
      }
    }

    //then the events
    if(sendEventBundle) {
      // With sendEventBundle false nothing is dispatched, including the old API update done in
      // dispatchEvent.
      dispatchEvent(result.getDataForEvent());
    }
  }

  /**
   * Dispatch an 'internal' ticket event order for the given changes.
   * @param changedTickets
   */
  public void dispatchEvent(List<ChangedTicketVO> changedTickets) {
    TicketEvent event = new TicketEvent(changedTickets);
    // Each listener's failure is caught and logged so one throwing listener does not stop the
    // others or the old API update below.
    eventDispatcher.dispatchEvent(listener -> {
      try {
        listener.handleEvent(event);
      } catch (Throwable ex) {
        HDLogger.error(ex);
      }
    });
    // Runs after the listeners, once per changed ticket, in the order of the given list.
    for (ChangedTicketVO ct : changedTickets) {
      OldApiAdapter.updateTicketInMCOrOOC(ct.getTicketID(), ct.getOldTicket(), ct.getNewTicket());
    }
  }

  /**
   * Register to ticket events for it get notified of events
   * @param listener the listener to register
   */
  public void registerListener(@Nonnull TicketEventListener listener) {
    this.eventDispatcher.registerListener(listener);
  }

  /**
   * Unregister a ticket event listener for it not get notified anymore
   * @param listener the listener to unregister
   */
  public void unregisterListener(@Nonnull TicketEventListener listener) {
    this.eventDispatcher.unregisterListener(listener);
  }

  /**
   * A ticket was created, so the search data cache gets updated
   * @param ticketDataForIndexingVO
   */
  public void ticketCreated(TicketDataForIndexingVO ticketDataForIndexingVO) {
    // Updates only the cache and dispatches no event.
    searchDataCache.ticketCreated(ticketDataForIndexingVO);
  }

}
