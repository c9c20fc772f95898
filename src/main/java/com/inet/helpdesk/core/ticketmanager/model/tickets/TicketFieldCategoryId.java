/*
 * Defines the "categoryid" ticket field, an optional integer whose search offers category path
 * names from CategoryManager. Zero stands for no category: getValidOrDefaultValue turns it into
 * null, and validate rejects it along with negative IDs while letting null pass. End users see the
 * main ticket's category on a sub ticket. Change steps use action id -26 and show category display
 * values.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Map;

/**
 * The "categoryid" ticket {@link Field}
 */
public class TicketFieldCategoryId extends TicketField<Integer> {

  /**
   * Unique key
   */
  public static final String KEY = "categoryid";

  public TicketFieldCategoryId() {
    super(createSearchTag());
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.IntegerMap, false, 100, "categoryid", true) {
      @Override
      public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField(Tickets.FIELD_CATEGORY_ID);
      }

      @Override
      public Map<Integer, String> getMapData() {
        return CategoryManager.getInstance().getAllPathNames(false);
      }
    };
  }

  @Override
  public Integer getValidOrDefaultValue(Integer valueToCheck, GUID defaultFieldEntryID) {
    // special behavior for category, because 0 indicates no category
    if(valueToCheck != null && valueToCheck == 0) {
      valueToCheck = null;
    }
    return super.getValidOrDefaultValue(valueToCheck, defaultFieldEntryID);
  }

  @Override
  public void validate(Integer categoryIDValue) {
    super.validate(categoryIDValue);

    if (categoryIDValue != null) {
      // 0 not allowed as ID for categories
      BasicFieldValidation.throwIfZero(categoryIDValue);

      BasicFieldValidation.throwIfNegative(categoryIDValue);
    }
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave) {
    return master;
  }

  @Override
  public String valueToString(Integer fieldValue) {
    // Returns null when CategoryManager knows no category with this ID.
    CategoryVO oldCategoryVO = CategoryManager.getInstance().get(fieldValue);
    if (oldCategoryVO != null) {
      return oldCategoryVO.getDisplayValue();
    }
    return null;
  }

  @Override
  protected int getFieldChangeReaStepActionId() {
    return -26;
  }
}
