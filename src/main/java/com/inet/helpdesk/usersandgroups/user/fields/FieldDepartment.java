/*
 * Defines the department user field as free text with an empty default. It is searchable via the
 * default text tokenizer and labelled through the custom-field display name for
 * HDUsersAndGroups.FIELD_DEPARTMENT. A null becomes an empty string when read, and stored values
 * are limited to 100 characters.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * the UserField to read or write the department
 */
public class FieldDepartment extends UserField<String> {

  public static final String KEY = "department";

  /**
   * Constructor
   */
  public FieldDepartment() {
    super( createSearchTag(), "" );
  }

  private static SearchTag createSearchTag() {
    return new SearchTag( KEY, TextSearchTokenizer.DEFAULT, 700, KEY, true ) {
      @Override
      public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_DEPARTMENT );
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getValidOrDefaultValue( @Nullable String value, @Nullable GUID userID ) {
    // Null returns the empty default at once; only non-null strings reach the superclass.
    if( value == null ) {
      return "";
    }
    return super.getValidOrDefaultValue( value, userID );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nonnull String value ) {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    // Allows up to 100 characters, twice the limit of the room and cost centre fields.
    BasicFieldValidation.throwIfLengthExceedsLimit( value, 100 );
  }

}
