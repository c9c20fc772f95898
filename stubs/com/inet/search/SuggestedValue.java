// Stand-in for the platform's com.inet.search.SuggestedValue, written from its callers in this tree.
package com.inet.search;

/**
 * A completion for the text a user is typing: a tag name (FIELD, key "field:" + name) or a value (VALUE, key
 * "value:" + tag key + ":" + value). Sorted by type, then priority, then display name.
 */
public class SuggestedValue implements Comparable<SuggestedValue> {

    /**
     * The kinds of suggestions.
     */
    public enum SuggestedValueType {
        /** a tag name to type before a colon */
        FIELD,
        /** a value */
        VALUE
    }

    private final SuggestedValueType type;

    private final String key;

    private final String displayName;

    private final int priority;

    /**
     * @param type the kind
     * @param key "field:" or "value:" followed by what it suggests
     * @param displayName the text to show and insert
     * @param priority the priority of the tag, higher first
     */
    public SuggestedValue( SuggestedValueType type, String key, String displayName, int priority ) {
        this.type = type;
        this.key = key;
        this.displayName = displayName;
        this.priority = priority;
    }

    /**
     * @return the kind
     */
    public SuggestedValueType getType() {
        return type;
    }

    /**
     * @return "field:" or "value:" followed by what it suggests
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the text to show and insert
     */
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int compareTo( SuggestedValue other ) {
        int c = type.compareTo( other.type );
        if( c == 0 ) {
            c = Integer.compare( other.priority, priority );
        }
        if( c == 0 ) {
            c = String.CASE_INSENSITIVE_ORDER.compare( String.valueOf( displayName ), String.valueOf( other.displayName ) );
        }
        return c;
    }

    @Override
    public String toString() {
        return key;
    }
}
