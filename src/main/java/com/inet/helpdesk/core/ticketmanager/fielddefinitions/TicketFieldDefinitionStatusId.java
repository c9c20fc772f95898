/*
 * Defines the ticket column for the status ID. The inherited generic-fields base class handles the
 * field, backed by the StatusManager singleton, and this class adds only column icons that depend
 * on size.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;

import java.net.URL;

/**
 * This is a column definition for the status id.
 */
@SuppressWarnings("deprecation")
public class TicketFieldDefinitionStatusId extends AbstractTicketFieldDefinitionWithGenericFieldsManager
{

  /**
   * This is a column definition for the status id.
   */
  public TicketFieldDefinitionStatusId()
  {
    super( Tickets.ATTRIBUTE_STATUS_ID, StatusManager.getInstance() );
  }

  @Override
  public URL getColumnIcon( Integer iconSize )
  {
    // Sizes up to 16 use the base image, up to 32 the @2x image and above that the @3x image. A
    // null size fails on unboxing.
    if( iconSize <= 16 )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_status_16.png" );
    }
    else if( iconSize <= 32 )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_status_16@2x.png" );
    }
    else
    {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_status_16@3x.png" );
    }
  }
}
