/*
 * Stores a resource's hourly rate as a Double field defaulting to 0.0, searchable through the
 * default text tokenizer and labeled through HDFieldDisplayNameProvider.
 */
package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * Field for the resource cost
 */
public class ResourceFieldHourlyRate extends UserGroupField<Double>
{

  /**
   * key
   */
  public static final String KEY = "resourcehourlyrate";

  /**
   * Create the hourlyrate field for the resource
   */
  public ResourceFieldHourlyRate()
  {
    super( createSearchTag(), 0.0D );
  }

  private static SearchTag createSearchTag()
  {
    return new SearchTag( KEY, TextSearchTokenizer.DEFAULT, 50, KEY, true )
    {

      @Override
      public String getDisplayName()
      {
        return HDFieldDisplayNameProvider.getDisplayNameForField( KEY );
      }
    };
  }

  @Override
  public void validate( Double value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    // A rate must be non-null and not negative, and 1000 is its upper limit, so -1 and 1500 are
    // both rejected.
    BasicFieldValidation.throwIfNegative( value );
    final double maxHourRate = 1000;
    BasicFieldValidation.throwIfExceedsLimit( value, maxHourRate );
  }

}
