// Stand-in for the platform's com.inet.report.DefaultValue, written from its callers in this tree.
package com.inet.report;

/**
 * A value that a prompt offers, with its description.
 */
public class DefaultValue {

    private final Object value;

    private final String description;

    private final int valueType;

    /**
     * @param value the value
     * @param description the text shown for it
     * @param valueType the field type of the value (6 number, 11 string)
     */
    public DefaultValue( Object value, String description, int valueType ) {
        this.value = value;
        this.description = description;
        this.valueType = valueType;
    }

    /**
     * @return the value
     */
    public Object getValue() {
        return value;
    }

    /**
     * @return the text shown for the value
     */
    public String getDescription() {
        return description;
    }
}
