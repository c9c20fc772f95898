/*
 * Defines the computer name user field: free text, empty by default, searched with the default
 * text tokenizer and shown under the custom-field display name for
 * HDUsersAndGroups.FIELD_COMPUTER_NAME. A null input becomes an empty string before the inherited
 * check, and validation caps the length at MAX_VALUE_LENGTH.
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
 * the UserField to read or write the computer name
 */
public class FieldComputerName extends UserField<String> {
  public static final String KEY = "computername";

  private static final int MAX_VALUE_LENGTH = 255;

  /**
   * Constructor
   */
  public FieldComputerName() {
    super( createSearchTag(), "" );
  }

  private static SearchTag createSearchTag() {
    return new SearchTag( KEY, TextSearchTokenizer.DEFAULT, 650, KEY, true ) {
      @Override
      public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_COMPUTER_NAME );
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getValidOrDefaultValue( @Nullable String value, @Nullable GUID userID ) {
    // Null maps straight to the empty default, so the superclass only sees non-null strings from
    // this method.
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
    // The limit is 255 characters, so a 256-character name fails.
    BasicFieldValidation.throwIfLengthExceedsLimit( value, MAX_VALUE_LENGTH );
  }
}
