// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.values.FieldValue, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;

/**
 * The value of a field as sent to the users and groups manager: the value as text (mostly JSON) and how it is shown.
 */
@JsonData
public class FieldValue {

    private String value;

    private boolean enabled = true;

    private boolean visibleInPreview = true;

    /**
     * @param value the value as text, may be null
     */
    public FieldValue( String value ) {
        this.value = value;
    }

    /**
     * @param value the value as text, may be null
     */
    public void setValue( String value ) {
        this.value = value;
    }

    /**
     * @param enabled false to show the value read-only
     */
    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    /**
     * @param visibleInPreview false to leave the value out of the preview
     */
    public void setVisibleInPreview( boolean visibleInPreview ) {
        this.visibleInPreview = visibleInPreview;
    }
}
