package com.inet.helpdesk.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Splits the registered ticket fields into base fields and additional fields, and ReaStep fields
 * into default and additional ones. All lists are unmodifiable.
 */
public class RegisteredTicketFieldsContainer
{

  private List<TicketField<Object>> baseFields;

  private List<TicketField<Object>> additionalFields;

  private List<ReaStepField>        reaStepAdditionalFields;

  private List<ReaStepField>        reaStepDefaultFields;

  /**
   * @param registeredFields all registered fields
   * @param reaStepFields the fields which are registered as reastep-fields
   */
  public RegisteredTicketFieldsContainer(@Nonnull List<TicketField> registeredFields, @Nonnull List<ReaStepField> reaStepFields)
  {
    // first get fields which have their values stored in the old tables
    List<TicketField<Object>> fieldWithValuesInOwnColumns = (List)Tickets.getFieldsWithValuesInTblAufOrTblBun();
    // add those with a storageInfo
    registeredFields.stream().filter(f -> f.getStorageLocationInfo() != null)
                    .forEach(f -> fieldWithValuesInOwnColumns.add(f));
    // only consider those which are available
    fieldWithValuesInOwnColumns.retainAll(registeredFields);

    baseFields = Collections.unmodifiableList(fieldWithValuesInOwnColumns);

    List<TicketField<Object>> otherFields = new ArrayList(registeredFields);
    // remove those which were already added to the baseFields
    otherFields.removeAll(baseFields);
    additionalFields = Collections.unmodifiableList(otherFields);

    List<ReaStepField> reaFields = new ArrayList<>(reaStepFields);
    List<ReaStepField> extraReaFields = new ArrayList<>();
    // Everything except the fixed set of standard ReaStep fields listed here counts as additional;
    // order within each list follows reaStepFields.
    reaFields.removeIf(f -> {
      if (f != ReaStepVO.FIELD_DESC && f != ReaStepVO.FIELD_EMAIL_AN && f != ReaStepVO.FIELD_EMAIL_BCC
          && f != ReaStepVO.FIELD_EMAIL_CC && f != ReaStepVO.FIELD_EMAIL_IN && f != ReaStepVO.FIELD_PROCESSING_TIME &&
          f != ReaStepVO.FIELD_USER_DISPLAY_NAME)
      {
        extraReaFields.add(f);
        return true;
      }
      else
      {
        return false;
      }
    });
    reaStepAdditionalFields = Collections.unmodifiableList(extraReaFields);
    reaStepDefaultFields = Collections.unmodifiableList(reaFields);
  }

  /**
   * @return the baseField
   */
  public List<TicketField<Object>> getBaseFields()
  {
    return baseFields;
  }

  /**
   * @return the additionalFields
   */
  public List<TicketField<Object>> getAdditionalFields()
  {
    return additionalFields;
  }

  /**
   * @return all fields registered, both fix fields, and plugin fields.
   */
  public List<TicketField<Object>> getAllFields()
  {
    // Base fields come first, then additional ones; a new copy is built on each call.
    List<TicketField<Object>> allFields = new ArrayList<>();
    allFields.addAll(baseFields);
    allFields.addAll(additionalFields);
    return Collections.unmodifiableList(allFields);
  }

  /**
   * @return the reaStepAdditionalFields
   */
  public List<ReaStepField> getReaStepAdditionalFields()
  {
    return reaStepAdditionalFields;
  }

  /**
   * @return the reaStepDefaultFields
   */
  public List<ReaStepField> getReaStepDefaultFields()
  {
    return reaStepDefaultFields;
  }

}
