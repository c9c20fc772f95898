package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * User field for monetary values.
 */
public class FieldLumpSum extends UserField<Double> {

  public static final String KEY_ONE = "lumpsum1";

  public static final String KEY_TWO = "lumpsum2";

  public static final String KEY_THREE = "lumpsum3";

  /**
   * @return a custom user field that holds a monetary value and has the key {@link FieldLumpSum#KEY_ONE}.
   */
  public static FieldLumpSum createFirst() {
    // Priorities fall from 50 to 30 across the three keys.
    return new FieldLumpSum(KEY_ONE, 50);
  }

  /**
   * @return a custom user field that holds a monetary value and has the key {@link FieldLumpSum#KEY_TWO}.
   */
  public static FieldLumpSum createSecond() {
    return new FieldLumpSum(KEY_TWO, 40);
  }

  /**
   * @return a custom user field that holds a monetary value and has the key {@link FieldLumpSum#KEY_THREE}.
   */
  public static FieldLumpSum createThird() {
    return new FieldLumpSum(KEY_THREE, 30);
  }

  /**
   * Private, so instances only come from the three factories. The default 0.0 passes validate.
   */
  private FieldLumpSum( String key, int priority ) {
    super( createSearchTag( key, priority ), 0.0 );
  }

  private static SearchTag createSearchTag( String key, int priority ) {
    return new SearchTag( key, TextSearchTokenizer.DEFAULT, priority, key, true ) {
      @Override
      public String getDisplayName() {
        // Resolved from UserManager on each call, so the label follows the field currently
        // registered for this key.
        UserField<Object> field = UserManager.getInstance().getField( key );
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( field );
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Double value ) {
    super.validate( value );
    // Null, negative values and values above 1000.0 are rejected; e.g. 250.5 passes and -0.01
    // fails.
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfNegative( value.doubleValue() );
    BasicFieldValidation.throwIfExceedsLimit( value, 1000.0 );
  }

}
