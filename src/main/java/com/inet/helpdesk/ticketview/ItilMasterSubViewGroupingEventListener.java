/*
 * Both listener callbacks, for an ITIL link change and for a generic field cache update, trigger
 * one shared action. That action asks the ticket view manager to tell every listener that the ITIL
 * master subview grouping may have changed.
 */
package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.ticketview.subview.ItilMasterSubViewGrouping;

import java.util.concurrent.ForkJoinPool;

/**
 * Listener for {@link ItilMasterSubViewGrouping}
 */
public class ItilMasterSubViewGroupingEventListener implements ItilLinkManager.ItilLinkChangeListener, GenericFieldsManager.DataChangeListener {

  /* (non-Jdoc)
   * @see com.inet.helpdesk.core.data.ItilLinkManager.ItilLinkChangeListener#dataChanged(com.inet.helpdesk.core.data.ItilLinkManager.ItilLinkChangeEvent)
   */
  @Override
  public void dataChanged( ItilLinkManager.ItilLinkChangeEvent event )
  {
    notifiyAboutChanges();

  }

  /* (non-Jdoc)
   * @see com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager.DataChangeListener#cacheUpdated()
   */
  @Override
  public void cacheUpdated()
  {
    notifiyAboutChanges();
  }

  private void notifiyAboutChanges()
  {
    // The notification runs on the common fork-join pool, so the code that fired the event does
    // not wait for it; the cast requires the manager instance to be a TicketViewManagerImpl.
    ForkJoinPool.commonPool().execute( () -> {
      ( (TicketViewManagerImpl)TicketViewManager.getInstance() ).notifyAllOnPossibleChange( ItilMasterSubViewGrouping.INSTANCE );
    } );
  }

}
