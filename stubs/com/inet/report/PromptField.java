// Stand-in for the platform's com.inet.report.PromptField, written from its callers in this tree.
package com.inet.report;

/**
 * A parameter that a report asks for.
 */
public class PromptField {

    private String placeholderName;

    private DynamicValueProvider defaultValueProvider;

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
}
