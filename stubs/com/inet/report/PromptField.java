// Stand-in for the platform's com.inet.report.PromptField, written from its callers in this tree.
package com.inet.report;

/**
 * A parameter that a report asks for.
 */
public class PromptField {

    private final String placeholderName;

    private DynamicValueProvider defaultValueProvider;

    PromptField( String placeholderName ) {
        this.placeholderName = placeholderName;
    }

    /**
     * @return the name by which the report refers to the prompt
     */
    public String getPlaceholderName() {
        return placeholderName;
    }

    /**
     * @param provider supplies the offered values when the report runs
     */
    public void setDefaultValueProvider( DynamicValueProvider provider ) {
        this.defaultValueProvider = provider;
    }

    /**
     * @return what supplies the offered values, null if nothing was set
     */
    public DynamicValueProvider getDefaultValueProvider() {
        return defaultValueProvider;
    }
}
