/*
 * Holds a resource's e-mail address as a string field that defaults to the empty string. It is
 * indexed with an e-mail address tokenizer and labeled through HDFieldDisplayNameProvider.
 * Normalizing and validating both use EmailAddressHelper with the same 250-character limit.
 */
package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.EmailAddressTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import javax.annotation.Nullable;

/**
 * Resource email address
 */
public class ResourceFieldEmail extends UserGroupField<String>
{

  /**
   * key
   */
  public static final String KEY = "resourceemail";

  /**
   * maximum field length
   */
  private static final int VALUE_LENGTH_LIMIT = 250;

  /**
   * Create the resource e-mail field
   */
  public ResourceFieldEmail()
  {
    super( createSearchTag(), "" );
  }

  private static SearchTag createSearchTag()
  {
    return new SearchTag( KEY, new EmailAddressTokenizer(), 150, KEY, true )
    {

      @Override
      public String getDisplayName()
      {
        return HDFieldDisplayNameProvider.getDisplayNameForField( KEY );
      }
    };
  }

  @Override
  public String getValidOrDefaultValue( String originalValue, @Nullable GUID entryID )
  {
    // Normalizing is left entirely to the helper, which gets this field, the limit and the entry
    // ID; the base class version is not called.
    return EmailAddressHelper.get().getValidOrDefaultValue( this, originalValue, VALUE_LENGTH_LIMIT, entryID );
  }

  @Override
  public void validate( String value )
  {
    super.validate( value );
    // Checks run in order: null, then length over VALUE_LENGTH_LIMIT, then the address check. A
    // null or overlong value therefore fails before any address parsing.
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfLengthExceedsLimit( value, VALUE_LENGTH_LIMIT );
    EmailAddressHelper.get().throwIfContainsInvalidEmailAddresses( value );
  }

}
