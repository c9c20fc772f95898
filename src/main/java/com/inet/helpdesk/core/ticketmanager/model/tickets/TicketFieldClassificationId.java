/*
 * Defines the "classificationid" ticket field, an integer defaulting to DEFAULT_ID, whose search
 * offers classification display names from ClassificationManager. Unlike the category field, 0 is
 * a valid value here, because validation only rejects null and negative numbers. Sub tickets show
 * the main ticket's classification to end users, and change steps use action id -28.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Map;

/**
 * The "classificationid" ticket {@link Field}
 *
 */
public class TicketFieldClassificationId extends TicketField<Integer> {

  /**
   * Default value handed to the constructor; validate accepts it, since only null and negative
   * values fail.
   */
  public final static Integer DEFAULT_ID = 0;

  /**
   * Unique key
   */
  public static final String KEY = "classificationid";

  public TicketFieldClassificationId() {
    super(createSearchTag(), DEFAULT_ID);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.IntegerMap, false, 100, "classificationid", true) {
      @Override
      public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField(Tickets.FIELD_CLASSIFICATION_ID);
      }

      @Override
      public Map<Integer, String> getMapData() {
        return ClassificationManager.getInstance().getAllAttributeDisplayNames(false);
      }
    };
  }

  @Override
  public void validate(Integer field) {
    super.validate(field);

    BasicFieldValidation.throwIfNull(field);
    BasicFieldValidation.throwIfNegative(field);
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    return master;
  }

  @Override
  public String valueToString(Integer fieldValueID) {
    // Looks the ID up in ClassificationManager and returns its display value, or null if no entry
    // is found.
    FieldVO oldCategoryVO = ClassificationManager.getInstance().get(fieldValueID);
    if (oldCategoryVO != null) {
      return oldCategoryVO.getDisplayValue();
    }
    return null;
  }

  @Override
  protected int getFieldChangeReaStepActionId() {
    return -28;
  }
}
