package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * A reference of a reaStep to another reaStep.
 * Used for bundles and replies.
 * Must be a valid id, or null!
 *
 */
public class ReaStepAttributeResId extends ReaStepAttribute<Integer> {

  /**
   * The key which will be used to distinct this field
   */
  public static final String KEY = "reastepresid";

  public ReaStepAttributeResId() {
    super(KEY, null);
  }

  @Override
  public Integer getValidOrDefaultValue(Integer value, GUID entryID) {
    // a value of 0 means no reference
    return super.getValidOrDefaultValue(value != null && value == 0 ? null : value, entryID);
  }

  @Override
  public void validate(Integer value) {
    super.validate(value);
    // Null is allowed and means no reference; any other value has to be positive, so 0 and -3 are
    // rejected while 5 passes.
    if (value != null) {
      BasicFieldValidation.throwIfZero(value);
      BasicFieldValidation.throwIfNegative(value.intValue());
    }
  }
}
