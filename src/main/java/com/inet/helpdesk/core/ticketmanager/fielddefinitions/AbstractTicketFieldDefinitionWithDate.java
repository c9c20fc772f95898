package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByDateRangeSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.Field;

/**
 * Abstract field definition for date fields.
 */
@InternalApi
public abstract class AbstractTicketFieldDefinitionWithDate extends TicketFieldDefinition
{

  private Field<?> fieldInstance;

  private boolean shortDateFormat;

  /**
   * @param field            the field instance to use
   * @param shortDateFormat  true if dates should be formatted in the short format, false for the long format
   */
  public AbstractTicketFieldDefinitionWithDate( TicketAttribute<?> field, boolean shortDateFormat )
  {
    super( field, true, false );
    fieldInstance = field;
    this.shortDateFormat = shortDateFormat;
  }

  /**
   * @param field            the field instance to use
   * @param supportsIcon     true if the field should support icons in the web ui
   * @param shortDateFormat  true if dates should be formatted in the short format, false for the long format
   */
  public AbstractTicketFieldDefinitionWithDate( TicketField<?> field, boolean supportsIcon, boolean shortDateFormat )
  {
    super( field, true, supportsIcon );
    fieldInstance = field;
    this.shortDateFormat = shortDateFormat;
  }

  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    // The value is expected to be a Long timestamp. Any other non-null type throws
    // ClassCastException.
    Object value = ticket.getFieldOrAttributeValue( fieldInstance );
    if( value == null )
    {
      return null;
    }
    if( shortDateFormat )
    {
      return DateTimeUtils.dateTimeToShortFormat( ( (Long)value ).longValue() );
    }
    else
    {
      return DateTimeUtils.dateTimeToLongFormat( (Long)value );
    }
  }

  @Override
  public SortGroupInformation getSortGroupInformation()
  {
    // Groups are formed by date ranges on the field key.
    return new ByDateRangeSortGroupInformation( fieldInstance.getKey() );
  }

  @Override
  public String getDisplayName()
  {
    // Only a TicketField supplies a localized name for the client locale. A TicketAttribute falls
    // back to the superclass name.
    if (fieldInstance instanceof TicketField)
    {
      return ( (TicketField)fieldInstance ).getFieldDisplayName( ClientLocale.getThreadLocale() );
    }
    else
    {
      return super.getDisplayName();
    }
  }


}
