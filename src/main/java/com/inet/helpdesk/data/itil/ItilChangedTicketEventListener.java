package com.inet.helpdesk.data.itil;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.plugin.ServerPluginManager;

/**
 * Listener to update the itil links if the itil type of a ticket was changed between ITIL and ITIL-MASTER.
 */
public class ItilChangedTicketEventListener implements TicketEventListener
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent( TicketEvent event )
    {
        // Only tickets with both an old and a new state and a different ITIL id are handled;
        // created or deleted tickets are skipped.
        event.getChangedTickets().forEach( ct -> {
            TicketVO oldTicket = ct.getOldTicket();
            TicketVO newTicket = ct.getNewTicket();
            if( oldTicket != null && newTicket != null && oldTicket.getItilID() != newTicket.getItilID() )
            { // the itil of the ticket was changed
                int oldItil = oldTicket.getItilID();
                int newItil = newTicket.getItilID();

                ItilManager man = ItilManager.getInstance();
                ItilVO oldOne = man.get( oldItil );
                ItilVO newOne = man.get( newItil );
                // Moving between two entries of the same type keeps the links as they are; only a
                // switch between master and non-master drops them.
                if( newOne.isMasterType() != oldOne.isMasterType() )
                { // the itil type of the ticket was changed
                    // A former master loses all its slaves, while a former slave only loses its
                    // own link to its master.
                    if( oldOne.isMasterType() )
                    { // from ITIL-MASTER
                        // remove all links to this ticket
                        ItilLinkManager itilLinkManager = (ItilLinkManager)ServerPluginManager.getInstance()
                                .getSingleInstance( ItilLinkManager.class );
                        itilLinkManager.removeAllLinksToItilMaster( ct.getTicketID() );
                    }
                    else
                    { // from ITIL
                      // remove the link of this ticket to the ItilMaster
                        ItilLinkManager itilLinkManager = (ItilLinkManager)ServerPluginManager.getInstance()
                                .getSingleInstance( ItilLinkManager.class );
                        itilLinkManager.removeLinkFromItilSlaveToItilMaster( ct.getTicketID() );
                    }
                }
            }
        } );
    }

}
