package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import javax.annotation.Nullable;

/**
 * VO class for mandatory fields configuration
 * 
 * @param <T> the type of the field value
 */
public class MandatoryFieldVO<T>
{

  /**
   * Predefined states for fields.
   */
  public enum MandatoryType
  {
    /**
     * if mandatory is set
     */
    REQUIRED, /**
               * if field is not mandatory, but still visible
               */
    VISIBLE, /**
              * if field is not visible
              */
    HIDDEN
  }

  /**
   * The ticket field whose mandatory state this entry describes.
   */
  private TicketField<T> ticketField;

  private boolean requiredForDispatcher;

  private boolean requiredForSupporter;

  private MandatoryType userMandatorySetting;

  /**
   * A value the field holds by default that counts as not filled in, so it must be changed before
   * the field counts as set; can be null.
   */
  private T defaultValueToBeChanged;

  /**
   * 
   * @param ticketField of field
   * @param requiredForDispatcher states if the field is required for the dispatcher
   * @param requiredForSupporter states if the field is required for the supporter
   * @param userMandatorySetting the type of the mandatory setting for the user
   * @param defaultValueToBeChanged the default value of the field, must be changed
   */
  public MandatoryFieldVO( TicketField<T> ticketField, boolean requiredForDispatcher, boolean requiredForSupporter,
                           MandatoryType userMandatorySetting,
                           T defaultValueToBeChanged )
  {
    // Values are stored as passed without any checks; the class has no setters, so an instance
    // stays unchanged after construction.
    this.ticketField = ticketField;
    this.requiredForDispatcher = requiredForDispatcher;
    this.requiredForSupporter = requiredForSupporter;
    this.userMandatorySetting = userMandatorySetting;
    this.defaultValueToBeChanged = defaultValueToBeChanged;
  }

  /**
   * see {@link #ticketField}
   * 
   * @return the ticket field
   */
  public TicketField<T> getTicketField()
  {
    return ticketField;
  }

  /**
   * see {@link #userMandatorySetting}
   * 
   * @return individual configured mandatory setting
   */
  public MandatoryType getUserMandatorySetting()
  {
    return userMandatorySetting;
  }

  /**
   * see {@link #requiredForDispatcher}
   * 
   * @return if mandatory entry required for dispatcher
   */
  public boolean isRequiredForDispatcher()
  {
    return requiredForDispatcher;
  }

  /**
   * see {@link #requiredForSupporter}
   * 
   * @return if mandatory entry required for supporter
   */
  public boolean isRequiredForSupporter()
  {
    return requiredForSupporter;
  }

  /**
   * see {@link #defaultValueToBeChanged}
   * 
   * @return default value to be changed
   */
  @Nullable
  public T getDefaultValueToBeChanged()
  {
    return defaultValueToBeChanged;
  }

}
