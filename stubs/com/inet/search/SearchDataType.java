// Stand-in for the platform's com.inet.search.SearchDataType, written from its callers in this tree.
package com.inet.search;

/**
 * The kind of values a {@link SearchTag} indexes.
 */
public enum SearchDataType {
    /** Text values, cut into tokens by the tag's tokenizer. */
    String,
    /** Whole numbers. */
    Integer,
    /** Points in time (Long millis or java.util.Date). */
    Date,
    /** Identifiers (GUIDs or other ids), matched as a whole. */
    ID,
    /** Integer keys whose display names come from {@link SearchTag#getMapData()}. */
    IntegerMap,
    /** String keys whose display names come from {@link SearchTag#getMapData()}. */
    StringMap
}
