package com.inet.helpdesk.config;

/**
 * Functional interface for serverside translation. Because the concrete translation method is needed to process
 * values, it is passed to function calls that run some conversion.
 */
public interface Translator
{
    /**
     * Translates the given placeholder.
     *
     * @param placeholder translation placeholder
     * @return a string
     */
    public String translate( String... placeholder );
}
