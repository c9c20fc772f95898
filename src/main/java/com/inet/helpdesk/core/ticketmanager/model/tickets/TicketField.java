package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.Field;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Unique definition of a ticket field
 *
 * @param <VALUE> the field value type
 */
@InternalApi
public abstract class TicketField<VALUE> extends Field<VALUE>
{
  public static final int DEFAULT_FIELD_PRIORITY = 100;

  /**
   * Shared across all field instances; each constructor takes the next value, so the default sort
   * follows creation order starting at 100.
   */
  private static final AtomicInteger DEFAULT_SORT_COUNTER = new AtomicInteger(100);

  private int defaultSort;

  /**
   * The constructor
   *
   * @param key the unique field key
   */
  public TicketField( String key )
  {
    this(key, null);
  }

  /**
   * The constructor
   *
   * @param key the unique field key
   * @param defaultValue the default value
   */
  public TicketField( String key, VALUE defaultValue )
  {
    super(key, defaultValue);
    // getAndIncrement keeps the sort values unique even if fields are built on several threads.
    defaultSort = DEFAULT_SORT_COUNTER.getAndIncrement();
  }

  /**
   * The constructor
   * @param searchTag the search tag, or null
   */
  public TicketField( SearchTag searchTag )
  {
    this(searchTag, null);
  }

  /**
   * The constructor
   * @param searchTag the search tag, or null
   * @param defaultValue the default value
   */
  public TicketField( SearchTag searchTag, VALUE defaultValue )
  {
    super(searchTag, defaultValue);
    defaultSort = DEFAULT_SORT_COUNTER.getAndIncrement();
  }

  /**
   * ticket value type just used for new fields as default sort
   *
   * @return default sorting
   */
  public int getSortPrio()
  {
    return defaultSort;
  }

  /**
   * Get the storage location for this field, may be null
   *
   * @return the storage location, or null
   */
  @Nullable
  public StorageLocationInfo<VALUE> getStorageLocationInfo()
  {
    // Null means no storage location; subclasses override to supply one.
    return null;
  }

  /**
   * Get the value be to used as value for the given ticket field of the parent ticket in communication between main ticket and sub tickets in enduser view
   *
   * @param source the complete current ticket
   * @param current ticket from one "end" of the slave transfer link
   * @return the real ticket value of slave or parent ticket, depending on field
   */
  @Nonnull
  public abstract TicketVOSingle getValueSourceForSlaveTicketForEnduser( @Nonnull TicketVOSingle source, @Nonnull TicketVOSingle current );

  public OperationNewReaStep createStringFieldChangeReaStep( VALUE oldFieldValue, VALUE newFieldValue,
                                                             OperationChangedTicket ticket )
  {
    MutableReaStepData data = new MutableReaStepData();
    data.put( ReaStepVO.FIELD_DESC, constructReaStepDescriptionForFieldChange( oldFieldValue, newFieldValue ) );
    // The cast unboxes the last-changed value, so a ticket without it throws a
    // NullPointerException here.
    data.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( (long)ticket.getAttributeValue( Tickets.ATTRIBUTE_LAST_CHANGED ) ) );
    // The action ID comes from getFieldChangeReaStepActionId, so subclasses with a different ID
    // get no prefix from getFieldChangeReaStepPrefix.
    return ticket.addReaStep( getFieldChangeReaStepActionId(), data, MutableReaStepText.empty() );
  }

  /**
   * Custom label for the change step. (e.g. Customer (from Organization))
   *
   * @param oldFieldValue old value
   * @param newFieldValue new value
   * @return message
   */
  protected String constructReaStepDescriptionForFieldChange( @Nullable VALUE oldFieldValue, @Nullable VALUE newFieldValue )
  {
    // Null on either side prints as an empty string rather than "null".
    String oldValue = oldFieldValue == null ? "" : valueToString( oldFieldValue );
    String newValue = newFieldValue == null ? "" : valueToString( newFieldValue );
    String prefix = getFieldChangeReaStepPrefix();
    if (prefix != null && !prefix.isEmpty())
    {
      prefix = prefix + ": ";
    }
    else
    {
      prefix = "";
    }
    // Each value gets half of what remains of 245 characters after the prefix; with a 10-character
    // prefix, max is (245 - 10) / 2 = 117.
    int max = (245 - prefix.length()) / 2;
    if (oldValue.length() > max)
    {
      // Cuts to max - 1 characters plus "...", so a truncated value ends up max + 2 long; a
      // 200-character value with max 117 becomes 119.
      oldValue = oldValue.substring(0, max -1) + "...";
    }
    if (newValue.length() > max)
    {
      newValue = newValue.substring(0, max -1) + "...";
    }
    return prefix + oldValue + " -> " + newValue;
  }

  /**
   * Get an optional label for the change step. (e.g. Customer)
   *
   * @return message
   */
  protected String getFieldChangeReaStepPrefix()
  {
    // Only the generic action -29 gets the field name as prefix; fields with their own action ID
    // return null and so get no prefix.
    if ( getFieldChangeReaStepActionId() == -29 )
    {
      return getFieldDisplayName( Tickets.serverLocale() );
    }
    return null;
  }

  protected int getFieldChangeReaStepActionId()
  {
    return -29;
  }

  /**
   * Convert a non-null value to a string e.g. for REA-steps
   *
   * @param fieldValue a non-null value
   * @return the displayed ID
   */
  public abstract String valueToString( @Nonnull VALUE fieldValue );

  /**
   * String representation
   *
   * @return field name
   */
  public String getFieldDisplayName( Locale locale )
  {
    return HDFieldDisplayNameProvider.getDisplayNameForCustomField( this, locale );
  }

}
