package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * An e-email must be found in this field. Is mostly an info.
 *
 */
public class ReaStepFieldEmailIn extends ReaStepField<String> {

  /**
   * The key which will be used to distinct this field
   */
  public static final String KEY = "reastepemailin";

  /**
   * A default empty value which will be take if the value is null.
   */
  public static final String DEFAULT_EMPTY_VALUE = "";

  public ReaStepFieldEmailIn() {
    super(KEY, DEFAULT_EMPTY_VALUE);
  }

  @Override
  public String getValidOrDefaultValue(String value, GUID entryID) {
    // Null turns into the empty string so that the not-null check in validate passes.
    if (value == null) {
      return DEFAULT_EMPTY_VALUE;
    }
    return super.getValidOrDefaultValue(value, entryID);
  }

  @Override
  public void validate(String value) {
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
    // This field's limit is 100 characters, lower than the 1023 used by the other address fields.
    BasicFieldValidation.throwIfLengthExceedsLimit(value, 100);
  }
}
