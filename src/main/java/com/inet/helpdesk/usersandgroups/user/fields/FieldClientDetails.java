/*
 * Defines the client details user field: a text value that is empty by default, searchable with
 * the default text tokenizer, and capped at MAX_VALUE_LENGTH characters on validation.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * the UserField to read or write client details
 */
public class FieldClientDetails extends UserField<String> {

  public static final String KEY = "clientdetails";

  private static final int MAX_VALUE_LENGTH = 1024;

  /**
   * Constructor
   */
  public FieldClientDetails() {
    // An empty string is the default, so a new user has no client details rather than null.
    super(createSearchTag(), "");
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, TextSearchTokenizer.DEFAULT, 600, KEY, true) {
      @Override
      public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForField(KEY);
      }
    };
  }

  /**
   * @param value to check
   * @see com.inet.usersandgroups.api.UserField#validate(java.lang.Object)
   */
  @Override
  public void validate(String value) {
    // Superclass checks run first; then null is rejected, and any value longer than 1024
    // characters fails.
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
    BasicFieldValidation.throwIfLengthExceedsLimit(value, MAX_VALUE_LENGTH);
  }

  /**
   * do not log clientdetails
   */
  public boolean isValueChangeLoggable() {
    return false;
  }

}
