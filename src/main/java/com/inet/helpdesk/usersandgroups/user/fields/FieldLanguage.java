/*
 * Defines the user language field, stored as a short code with default DEFAULT_VALUE and validated
 * to at most 2 characters. Its search tag maps each language code to a name read from the
 * tblSprachen table, loaded on first use for each client locale and cached in the tag. A name is
 * replaced by the Java locale display name in the client's language when that name differs from
 * the code.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * the UserField to read or write the language
 */
public class FieldLanguage extends UserField<String> {
  public static final String KEY = "language";

  public static final String DEFAULT_VALUE = "xx";

  private static final String SQL_LANGUAGES = "SELECT * FROM tblSprachen";

  /**
   * Constructor
   */
  public FieldLanguage() {
    super( createSearchTag(), DEFAULT_VALUE );
  }

  private static SearchTag createSearchTag() {
    return new SearchTag( KEY, SearchDataType.StringMap, false, TextSearchTokenizer.DEFAULT, 100, KEY, false ) {
      // Filled on the first getMapData call for each client locale and reused afterwards, so the
      // database is read once per locale.
      private final Map<Locale, Map<String, String>> mapData = new HashMap<>();
      @Override
      public String getDisplayName() {
        return HDFieldDisplayNameProvider.getDisplayNameForField( KEY );
      }

      @Nonnull
      @Override
      public Map<String, String> getMapData() {
        Locale locale = ClientLocale.getThreadLocale();
        // The lock covers both the HashMap access and the load, so concurrent first calls for one
        // locale read the database only once.
        synchronized( mapData ) {
          Map<String, String> data = mapData.get( locale );
          if (data == null) {
            ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);

            data = loadLanguagesFromDatabase(connectionFactory);
            mapData.put( locale, data );
          }
          return data;
        }
      }
    };
  }

  private static HashMap<String, String> loadLanguagesFromDatabase(ConnectionFactory connectionFactory) {
    HashMap<String, String> languages = new HashMap<>();
    // try-with-resources closes the connection and statement. On any failure the error is logged
    // and the rows read so far are returned, and getMapData caches that result for the locale, so
    // it is not loaded again.
    try (Connection con = connectionFactory.getConnection(); Statement st = con.createStatement()) {
      try (ResultSet rs = st.executeQuery( SQL_LANGUAGES )) {
        while( rs.next() ) {
          String sprache = rs.getString( "Sprache" );
          String sprID = rs.getString( "SprID" );
          // For an unknown code, getDisplayName returns the code itself, which the
          // case-insensitive check below treats as unknown; e.g. with an English client locale,
          // code "de" becomes "German".
          String displayName = new Locale( sprID ).getDisplayName( ClientLocale.getThreadLocale() );
          // prefer the localized display name if the locale is known
          if (!sprID.equalsIgnoreCase( displayName )) {
            sprache = displayName;
          }
          languages.put( sprID, sprache );
        }
      }
    } catch( Exception ex ) {
      HDLogger.error( ex );
    }
    return languages;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( @Nonnull String value ) {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    // The 2-character limit accepts DEFAULT_VALUE and two-letter codes; a three-letter code fails.
    BasicFieldValidation.throwIfLengthExceedsLimit( value, 2 );
  }

}
