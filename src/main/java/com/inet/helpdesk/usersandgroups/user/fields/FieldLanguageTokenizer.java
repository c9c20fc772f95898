package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.search.tokenizers.SearchTokenizer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This tokenizer will store to search also the localized version of the language in its own language.
 */
public class FieldLanguageTokenizer implements SearchTokenizer {
  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public Set<String> tokens( @Nullable Object value, int type ) {
    if (value == null) {
      return Collections.emptySet();
    }
    String lang = value.toString();
    Locale locale = new Locale( lang );
    Set<String> tokens = new HashSet<>();
    // Bit 1 adds the raw code, and bit 2 adds the language named in itself, e.g. "fr" gives
    // "français". Type 3 adds both; type 0 gives an empty set.
    if ( (type & 1) > 0 ) {
      tokens.add( lang );
    }
    if( (type & 2) > 0 ) {
      tokens.add( locale.getDisplayLanguage( locale ) );
    }
    return tokens;
  }
}
