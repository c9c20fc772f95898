package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import javax.annotation.Nonnull;

/**
 * Some helper functions that might help to implement extensions.
 */
public class ExtensionUtils
{

  /**
   * Escalate a ticket to another group.
   * The next reaStep will be automatically created with the description 'old group -> new group'.
   *
   * @param newData         The ticket data that should be updated.
   * @param targetResource  New target ressource
   * @param processingTime  New processing time and last changed time for the ticket
   */
  public static void escalateTicketSilently( OperationChangedTicket newData, @Nonnull UserGroupInfo targetResource, long processingTime )
  {
    // Assumes the operation carries an old ticket. The Optional is read with get(), which throws
    // if the old ticket is absent.
    GUID oldResID = newData.getOldTicket().get().getResourceID();
    // The description has the form "old -> new". An old group that cannot be resolved shows as an
    // empty name, for example " -> Support".
    String desc = getResourceDisplayName( oldResID ) + " -> " + targetResource.getDisplayName();
    MutableReaStepData reaStepData = new MutableReaStepData();
    reaStepData.put( ReaStepVO.FIELD_DESC, desc );
    reaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( processingTime ) );
    // The same processingTime value is used for the reaStep processing time and for the ticket's
    // last changed attribute, so both agree.
    newData.getNewTicketData().put( Tickets.FIELD_RESOURCE_GUID, targetResource.getID() );
    newData.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_CHANGED, processingTime );
    // 8 is the escalation action
    newData.addReaStep( 8, reaStepData, null );
  }

  /**
   * @param resID the resource ID to load the display name for
   */
  public static String getResourceDisplayName( GUID resID )
  {
    // Returns an empty string rather than null when no group exists for the ID, so the result can
    // be concatenated directly.
    UserGroupInfo res = UserGroupManager.getInstance().getGroup( resID );
    return res == null ? "" : res.getDisplayName();
  }

}
