/*
 * Defines the "annotation" text field of a ticket, whose value is kept non-null. The default is
 * the empty string, null inputs are mapped to it before the inherited check, and validation
 * rejects null and anything over 2500 characters. The search tag splits the text with the default
 * text tokenizer. End users see a sub ticket's own annotation. A change is recorded as an REA step
 * with a fixed localized message rather than the old and new text.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The "annotation" ticket {@link Field}
 */
public class TicketFieldAnnotation extends TicketField<String> {

  /**
   * Unique key
   */
  public static final String KEY = "annotation";

  /**
   * The empty default annotation
   */
  public static final String DEFAULT_EMPTY_ANNOTATION = "";

  public TicketFieldAnnotation() {
    super(createSearchTag(), DEFAULT_EMPTY_ANNOTATION);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, TextSearchTokenizer.DEFAULT, 100, "annotation", true) {
      @Override
      public String getDisplayName() {
        return Tickets.getFieldDisplayName(KEY);
      }
    };
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    return slave;
  }

  @Override
  public String getValidOrDefaultValue(String valueToCheck, GUID defaultFieldEntryID) {
    // Returning early means the inherited check never sees null for this field.
    if (valueToCheck == null) {
      return DEFAULT_EMPTY_ANNOTATION;
    }
    return super.getValidOrDefaultValue(valueToCheck, defaultFieldEntryID);
  }

  @Override
  public void validate(String annotationValue) {
    super.validate(annotationValue);

    BasicFieldValidation.throwIfNull(annotationValue);
    BasicFieldValidation.throwIfLengthExceedsLimit(annotationValue, 2500);
  }

  @Override
  public String valueToString(String fieldValue) {
    return fieldValue;
  }

  @Override
  public OperationNewReaStep createStringFieldChangeReaStep(String ignoredOldValue, String ignoredNewValue, OperationChangedTicket ticket) {
    MutableReaStepData data = new MutableReaStepData();
    data.put(ReaStepVO.FIELD_DESC, Tickets.MSG.getMsg("field.annotation.changed"));
    data.put(ReaStepVO.FIELD_PROCESSING_TIME,
             ProcessingTime.of(ticket.getAttributeValue(Tickets.ATTRIBUTE_LAST_CHANGED)));
    return ticket.addReaStep(-29, data, MutableReaStepText.empty());
  }

}
