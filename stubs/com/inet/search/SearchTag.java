// Stand-in for the platform's com.inet.search.SearchTag, written from its callers in this tree.
package com.inet.search;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * A named column of a search index: the key under which a search data cache gives its values, the kind of the
 * values and how they are cut into tokens.
 */
public class SearchTag {

    private final String tag;

    private final SearchDataType dataType;

    private final boolean caseSensitive;

    private final SearchTokenizer tokenizer;

    private final int priority;

    private final String displayName;

    private final boolean textSearch;

    /**
     * A text tag whose values are cut into tokens.
     * @param tag the key of the values
     * @param tokenizer cuts the values into tokens
     * @param priority higher priorities come first in suggestions and result lines
     * @param displayName the name shown when getDisplayName is not overridden
     * @param textSearch whether free words of a typed search are looked up in this tag
     */
    public SearchTag( String tag, SearchTokenizer tokenizer, int priority, String displayName, boolean textSearch ) {
        this( tag, SearchDataType.String, false, tokenizer, priority, displayName, textSearch );
    }

    /**
     * A tag whose values are indexed as a whole.
     * @param tag the key of the values
     * @param dataType the kind of the values
     * @param caseSensitive whether text values keep their case
     * @param priority higher priorities come first in suggestions and result lines
     * @param displayName the name shown when getDisplayName is not overridden
     * @param textSearch whether free words of a typed search are looked up in this tag
     */
    public SearchTag( String tag, SearchDataType dataType, boolean caseSensitive, int priority, String displayName, boolean textSearch ) {
        this( tag, dataType, caseSensitive, null, priority, displayName, textSearch );
    }

    /**
     * A tag of the given kind whose values are cut into tokens.
     * @param tag the key of the values
     * @param dataType the kind of the values
     * @param caseSensitive whether text values keep their case
     * @param tokenizer cuts the values into tokens, null to index them as a whole
     * @param priority higher priorities come first in suggestions and result lines
     * @param displayName the name shown when getDisplayName is not overridden
     * @param textSearch whether free words of a typed search are looked up in this tag
     */
    public SearchTag( String tag, SearchDataType dataType, boolean caseSensitive, SearchTokenizer tokenizer, int priority, String displayName, boolean textSearch ) {
        this.tag = tag;
        this.dataType = dataType;
        this.caseSensitive = caseSensitive;
        this.tokenizer = tokenizer;
        this.priority = priority;
        this.displayName = displayName;
        this.textSearch = textSearch;
    }

    /**
     * @return the key of the values of this tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the kind of the values
     */
    public SearchDataType getDataType() {
        return dataType;
    }

    /**
     * @return the tokenizer, null if the values are indexed as a whole
     */
    public SearchTokenizer getTokenizer() {
        return tokenizer;
    }

    /**
     * @return whether text values keep their case
     */
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * @return the priority, higher first
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return whether free words of a typed search are looked up in this tag
     */
    public boolean isTextSearch() {
        return textSearch;
    }

    /**
     * @return the name of the tag that users see and type before a colon
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The display names of the keys of a map tag (IntegerMap, StringMap).
     * @param <K> the type of the keys
     * @return key to display name, empty for other tags
     */
    public <K extends Comparable<?>> Map<K, String> getMapData() {
        return Collections.emptyMap();
    }

    /**
     * Whether the value contains the phrase.
     * @param normalizePhrase the phrase, lower case with single blanks
     * @param val the value of an entry
     * @return true if contained
     */
    public boolean isPhraseContainsIn( String normalizePhrase, Object val ) {
        if( val == null || normalizePhrase == null ) {
            return false;
        }
        String text = String.join( " ", TextSearchTokenizer.split( val.toString().toLowerCase( Locale.ROOT ) ) );
        return text.contains( normalizePhrase );
    }

    @Override
    public String toString() {
        return tag;
    }
}
