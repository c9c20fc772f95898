/*
 * Defines the cost centre user field as free text with an empty default. It is searchable via the
 * default text tokenizer and labelled through the custom-field display name for
 * HDUsersAndGroups.FIELD_COST_CENTRE. A null becomes an empty string when read, and stored values
 * are limited to 50 characters.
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
 * the UserField to read or write the cost centre
 */
public class FieldCostCentre extends UserField<String> {

  public static final String KEY = "costcentre";

  /**
   * Constructor
   */
  public FieldCostCentre() {
    super( createSearchTag(), "" );
  }

  private static SearchTag createSearchTag() {
    return new SearchTag( KEY, TextSearchTokenizer.DEFAULT, 550, KEY, true ) {
      @Override
      public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( HDUsersAndGroups.FIELD_COST_CENTRE );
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
    // The limit is written inline as 50 characters rather than through a constant.
    BasicFieldValidation.throwIfLengthExceedsLimit( value, 50 );
  }

}
