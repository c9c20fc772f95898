/*
 * Defines the telephone user field: text with an empty default and a 50-character limit. It is
 * indexed by PhoneNumberTokenizer rather than the plain text tokenizer used by the other text
 * fields here, and labelled through the field display name for KEY.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.PhoneNumberTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * the UserField to read or write the telephone number
 */
public class FieldTelephone extends UserField<String> {
  public static final String KEY = "telephone";

  /**
   * Constructor
   */
  public FieldTelephone() {
    super( createSearchTag(), "" );
  }

  private static SearchTag createSearchTag() {
    return new SearchTag( KEY, new PhoneNumberTokenizer(), 800, KEY, true ) {
      @Override
      public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForField( KEY );
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getValidOrDefaultValue( @Nullable String value, @Nullable GUID userID ) {
    // A null number is read as the empty default and skips the superclass check.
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
    // Separators count toward the length, so a number of 51 characters including spaces fails.
    BasicFieldValidation.throwIfLengthExceedsLimit( value, 50 );
  }

}
