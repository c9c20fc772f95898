// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.SelectOption, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;

/**
 * An option of a select field: the value and the label shown for it.
 */
@JsonData
public class SelectOption {

    private String value;

    private String label;

    /**
     * @param value the value, as text
     * @param label the label shown
     */
    public SelectOption( String value, String label ) {
        this.value = value;
        this.label = label;
    }

    /**
     * @return the value, as text
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the label shown
     */
    public String getLabel() {
        return label;
    }
}
