package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * User field for a custom fields.
 */
public class FieldCustomUserField extends UserField<String> {

  public static final String KEY_ONE = "custom1";

  public static final String KEY_TWO = "custom2";

  public static final String KEY_THREE = "custom3";

  public static final String KEY_FOUR = "custom4";

  public static final String KEY_FIVE = "custom5";

  public static final String KEY_SIX = "custom6";

  /**
   * Per-instance limit checked in validate: 255 for the first five keys and 1000 for the sixth.
   */
  private final int maxLength;

  /**
   * @return a new custom field with the key {@link FieldCustomUserField#KEY_ONE}
   */
  public static FieldCustomUserField createFirst() {
    // Priorities step down by ten, from 500 for the first field to 450 for the sixth.
    return new FieldCustomUserField( KEY_ONE, 500, 255 );
  }

  /**
   * @return a new custom field with the key {@link FieldCustomUserField#KEY_TWO}
   */
  public static FieldCustomUserField createSecond() {
    return new FieldCustomUserField( KEY_TWO, 490, 255 );
  }

  /**
   * @return a new custom field with the key {@link FieldCustomUserField#KEY_THREE}
   */
  public static FieldCustomUserField createThird() {
    return new FieldCustomUserField( KEY_THREE, 480, 255 );
  }

  /**
   * @return a new custom field with the key {@link FieldCustomUserField#KEY_FOUR}
   */
  public static FieldCustomUserField createFourth() {
    return new FieldCustomUserField( KEY_FOUR, 470, 255 );
  }

  /**
   * @return a new custom field with the key {@link FieldCustomUserField#KEY_FIVE}
   */
  public static FieldCustomUserField createFifth() {
    return new FieldCustomUserField( KEY_FIVE, 460, 255 );
  }

  /**
   * @return a new custom field with the key {@link FieldCustomUserField#KEY_SIX}
   */
  public static FieldCustomUserField createSixth() {
    return new FieldCustomUserField( KEY_SIX, 450, 1000 );
  }

  /**
   * Private, so instances only come from the six factories, each pairing a key with its priority
   * and length limit.
   */
  private FieldCustomUserField( String key, int priority, int maxLength ) {
    super( createSearchTag( key, priority ), "" );
    this.maxLength = maxLength;
  }

  private static SearchTag createSearchTag( String key, int priority ) {
    return new SearchTag( key, TextSearchTokenizer.DEFAULT, priority, key, true ) {
      @Override
      public String getDisplayName() {
        // The field is looked up by key on every call, so the label follows whatever UserManager
        // has registered at that time.
        UserField<Object> field = UserManager.getInstance().getField( key );
        return HDFieldDisplayNameProvider.getDisplayNameForCustomField( field );
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getValidOrDefaultValue( @Nullable String value, @Nullable GUID userID ) {
    // Null maps to the empty default before the superclass check.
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
    // Uses the instance limit, so 256 characters fail for custom1 but pass for custom6.
    BasicFieldValidation.throwIfLengthExceedsLimit( value, maxLength );
  }

}
