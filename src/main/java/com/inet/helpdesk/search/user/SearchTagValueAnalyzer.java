package com.inet.helpdesk.search.user;

/**
 * An instance of this class is used to validate the tag value. There could also be a transformation of the given tag
 * value to the standard analyzer representation. This is done via {@link #createStandardizedValueFor(String)}. So there
 * is a need of synchronization between the analyzer, which is used during indexing, and the analyzer, which we use for
 * search tag handling. Therefor a {@link SearchTagValueAnalyzer} instance could be reused by the analyzer of the search
 * engine.
 *
 */
public interface SearchTagValueAnalyzer {

    /**
     * Returns {@code true} if the given value is valid for a destinct search tag. Otherwise {@code false} is returned.
     * 
     * @param value
     *            The search tag value which is to be validated.
     * @return {@code true} if given value is valid for a specific search tag.
     */
    boolean isValid(String value);


    /**
     * Creates a value, which could be understood correctly from the internal analyzer.
     * 
     * @param value
     *            The value in human readable language. So it is not necessary to understand this value on Java level.
     * @return The value, which could be used by a Java based search engine.
     * @throws IllegalArgumentException
     *             if the given value is invalid.
     */
    String createStandardizedValueFor(String value) throws IllegalArgumentException;
}
