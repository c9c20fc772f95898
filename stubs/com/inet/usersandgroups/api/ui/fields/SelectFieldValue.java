// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.SelectFieldValue, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The value of a select field: the chosen option as JSON, and whether other or several values may be entered.
 */
@JsonData
public class SelectFieldValue extends FieldValue {

    private boolean allowsCustomValue;

    private boolean allowsMultipleValues;

    /**
     * @param option the chosen option, may be null
     * @param allowsCustomValue true if a value that is no option may be entered
     * @param allowsMultipleValues true if several values may be chosen
     */
    public SelectFieldValue( SelectOption option, boolean allowsCustomValue, boolean allowsMultipleValues ) {
        super( option == null ? null : new Json().toJson( option ) );
        this.allowsCustomValue = allowsCustomValue;
        this.allowsMultipleValues = allowsMultipleValues;
    }
}
