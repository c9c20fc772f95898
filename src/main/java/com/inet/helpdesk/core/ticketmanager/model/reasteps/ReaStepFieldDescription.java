package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * This ReaStep contains a short, single Texts description of the reaStep history.
 *
 */
public class ReaStepFieldDescription extends ReaStepField<String> {

  /**
   * The key which will be used to distinct this field
   */
  public static final String KEY = "reastepdesc";

  /**
   * An empty string which can be used if no description is used
   */
  public static final String DEFAULT_EMPTY_DESC = "";

  /**
   * The limit of Characters which are used for this field
   */
  public static final int LENGTH_LIMIT = 255;

  public ReaStepFieldDescription() {
    super(KEY, DEFAULT_EMPTY_DESC);
  }

  @Override
  public String getValidOrDefaultValue(String value, GUID entryID) {
    // A null description turns into the empty string, which validate then accepts.
    if (value == null) {
      return DEFAULT_EMPTY_DESC;
    }
    return super.getValidOrDefaultValue(value, entryID);
  }

  @Override
  public void validate(String value) {
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
    // More than 255 characters are rejected.
    BasicFieldValidation.throwIfLengthExceedsLimit(value, LENGTH_LIMIT);
  }
}
