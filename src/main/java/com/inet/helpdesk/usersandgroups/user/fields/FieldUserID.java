/*
 * Describes the integer user-id field. The constructor builds a search tag whose label comes from
 * the help desk display-name provider. Privileged users get the largest int as their id.
 * Validation adds a non-negative check to the base rules.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

/**
 * {@link UserField} with the user id.
 *
 */
public class FieldUserID extends UserField<Integer> {

  /** key of the field */
  public static final String KEY = "usrid";

  public FieldUserID() {
    super(createSearchTag(), null);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.Integer, false, 0, KEY, false) {
      @Override
      public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForField(KEY);
      }
    };
  }

  @Override
  public Integer getValueForPrivilegedUser() {
    // This value is positive, so it passes the non-negative check in validate.
    return Integer.MAX_VALUE;
  }


  @Override
  public void validate(Integer value) {
    super.validate(value);
    // A null value gets only the base validation, because the negative check would need to unbox
    // it.
    if (value != null) {
      BasicFieldValidation.throwIfNegative(value);
    }
  }
}
