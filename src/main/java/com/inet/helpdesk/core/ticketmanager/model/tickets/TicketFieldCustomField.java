/*
 * Defines seven user defined text fields, custom1 to custom7, each built by its own factory with a
 * fixed search priority and length limit. Values default to the empty string, null inputs are
 * mapped to it, and validation enforces only the field's length limit. Display names come from the
 * "helpdesk" translations under "TF_" plus the key, looked up for the thread's client locale
 * through two plugin services held in static fields shared by all seven fields. End users see a
 * sub ticket's own values.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.NoTokenTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Locale;

/**
 * One user defined text field
 */
public class TicketFieldCustomField extends TicketField<String>
{

  /**
   * Unique key
   */
  public static final String KEY_ONE = "custom1";

  public static final String KEY_TWO = "custom2";

  public static final String KEY_THREE = "custom3";

  public static final String KEY_FOUR = "custom4";

  public static final String KEY_FIVE = "custom5";

  public static final String KEY_SIX = "custom6";

  public static final String KEY_SEVEN = "custom7";

  /**
   * Maximum length checked by validate; Integer.MAX_VALUE for the fifth field leaves it
   * effectively unlimited.
   */
  private final int maxLength;

  /**
   * Static, so it is filled on the first display name lookup of any custom field and then shared
   * by all of them.
   */
  private static LocalizationBundle localizationBundle;

  private static TranslationTextConnector translationTextConnector;

  /**
   * Create the first custom text field
   *
   * @return the field
   */
  public static TicketFieldCustomField createFirst()
  {
    // Priorities fall by 10 per field, from 500 for the first to 440 for the seventh. Limits are
    // 255 for the first four, unlimited for the fifth and 100 for the last two.
    return new TicketFieldCustomField(KEY_ONE, 500, 255);
  }

  /**
   * Create the second custom text field
   *
   * @return the field
   */
  public static TicketFieldCustomField createSecond()
  {
    return new TicketFieldCustomField(KEY_TWO, 490, 255);
  }

  /**
   * Create the third custom text field
   *
   * @return the field
   */
  public static TicketFieldCustomField createThird()
  {
    return new TicketFieldCustomField(KEY_THREE, 480, 255);
  }

  /**
   * Create the fourth custom text field
   *
   * @return the field
   */
  public static TicketFieldCustomField createFourth()
  {
    return new TicketFieldCustomField(KEY_FOUR, 470, 255);
  }

  /**
   * Create the fifth custom text field
   *
   * @return the field
   */
  public static TicketFieldCustomField createFifth()
  {
    return new TicketFieldCustomField(KEY_FIVE, 460, Integer.MAX_VALUE);
  }

  /**
   * Create the sixth custom text field
   *
   * @return the field
   */
  public static TicketFieldCustomField createSixth()
  {
    return new TicketFieldCustomField(KEY_SIX, 450, 100);
  }

  /**
   * Create the seventh custom text field
   *
   * @return the field
   */
  public static TicketFieldCustomField createSeventh()
  {
    return new TicketFieldCustomField(KEY_SEVEN, 440, 100);
  }

  private TicketFieldCustomField( String key, int priority, int maxLength )
  {
    super(createSearchTag(key, priority), "");
    this.maxLength = maxLength;
  }

  private static SearchTag createSearchTag(String key, int priority)
  {
    return new SearchTag(key, new NoTokenTokenizer(), priority, key, true)
    {
      @Override
      public String getDisplayName()
      {
        // lazily look up the localization services from the plugin manager
        if(localizationBundle == null || translationTextConnector == null)
        {
          ServerPluginManager spm = ServerPluginManager.getInstance();
          localizationBundle = spm.getSingleInstance(LocalizationBundle.class);
          translationTextConnector = spm.getSingleInstance(TranslationTextConnector.class);
        }
        Localization localization = localizationBundle.getInstance(ClientLocale.getThreadLocale(), translationTextConnector);
        // For example, the third field looks up "TF_custom3".
        return localization.getTranslation("helpdesk", "TF_" + key);
      }
    };
  }

  @Override
  public String getValidOrDefaultValue(String valueToCheck, GUID defaultFieldEntryID)
  {
    if (valueToCheck == null)
    {
      return "";
    }
    return super.getValidOrDefaultValue(valueToCheck, defaultFieldEntryID);
  }

  @Override
  public void validate(String annotationValue)
  {
    super.validate(annotationValue);

    // Only non-null values are measured; for example, a 101 character value fails for the sixth
    // and seventh fields.
    if ( annotationValue != null )
    {
      BasicFieldValidation.throwIfLengthExceedsLimit(annotationValue, maxLength);
    }
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser(TicketVOSingle master, TicketVOSingle slave)
  {
    return slave;
  }

  @Override
  public String valueToString( String fieldValue )
  {
    return fieldValue;
  }

  /**
   * With the inherited action id -29, this name becomes the prefix of change descriptions. For
   * example, a name of 8 characters yields a 10 character prefix, so each value may keep (245 -
   * 10) / 2 = 117 characters before it is cut.
   */
  @Override
  public String getFieldDisplayName( Locale locale )
  {
    return HDFieldDisplayNameProvider.getDisplayNameForCustomField( this, locale );
  }
}
