package com.inet.helpdesk.usersandgroups;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.FieldDisplayNameProvider;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class which provides localized names of fields.
 */
public class HDFieldDisplayNameProvider
{

  /**
   * The id of this plugin.
   */
  public static final String PLUGIN_ID = "helpdesk";

  /**
   * The message provider instance for this plugin.
   */
  public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.usersandgroups.i18n.LanguageResources",
                                                           HDFieldDisplayNameProvider.class );

  /**
   * Gets the display name of a field in the setup interface.
   *
   * @param key The key to lookup.
   * @return The display name.
   */
  public static String getDisplayNameForField( String key )
  {
    return FieldDisplayNameProvider.getDisplayNameFor( MSG, key );
  }

  /**
   * Gets the display name of a field for the current user's locale.
   *
   * @param field the field to get the translation of
   * @return The display name.
   */
  public static String getDisplayNameForCustomField( Field<?> field )
  {
    return getDisplayNameForCustomField( field, ClientLocale.getThreadLocale() );
  }

  /**
   * Gets the display name of a field for the specified locale.
   *
   * @param field the field to get the translation of
   * @param locale the locale of the translation to get
   * @return The display name.
   */
  public static String getDisplayNameForCustomField( Field<?> field, Locale locale )
  {
    // Translations come from the single registered TranslationTextConnector, keyed by this
    // plugin's id and the field's translation key.
    TranslationTextConnector connector = ServerPluginManager.getInstance().getSingleInstance(
                                                                             TranslationTextConnector.class );
    try
    {
      Map<String, String> texts = connector.getTranslationTexts( PLUGIN_ID,
                                                                 HDFieldLocator.getTranslationKeyForNewField( field ) );
      // Lookup order: exact language of the locale, then English, then "$key$". For example, key
      // "room" with no texts at all gives "$room$".
      String display = texts.get( locale.getLanguage() );
      if( display != null )
      {
        return display;
      }
      // The "$" marker means no translation exists; the "!" marker below means loading the
      // translations failed with an SQLException.
      return texts.getOrDefault( Locale.ENGLISH.getLanguage(), "$" + field.getKey() + "$" );
    }
    catch( SQLException ex )
    {
      HDLogger.error( "Could not load display name for field with key \"" + field.getKey()
                      + "\" because of following problem:" );
      HDLogger.error( ex );
    }
    return "!" + field.getKey() + "!";
  }

}
