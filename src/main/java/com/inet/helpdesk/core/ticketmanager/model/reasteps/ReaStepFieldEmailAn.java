package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * An e-email must be found in this field. Is mostly an info.
 *
 */
public class ReaStepFieldEmailAn extends ReaStepField<String> {

  /**
   * The key which will be used to distinct this field
   */
  public static final String KEY = "reastepemailan";

  /**
   * An empty value for the field.
   */
  public static final String DEFAULT_EMPTY_VALUE = "";

  /**
   * The maximal length of the string value
   */
  public static final int MAX_VALUE_LENGTH = 1023;

  public ReaStepFieldEmailAn() {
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
    BasicFieldValidation.throwIfLengthExceedsLimit(value, MAX_VALUE_LENGTH);
  }
}
