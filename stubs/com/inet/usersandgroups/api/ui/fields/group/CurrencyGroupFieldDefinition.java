// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.group.CurrencyGroupFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.group;

/**
 * An amount of money of a group.
 */
public abstract class CurrencyGroupFieldDefinition extends GroupFieldDefinition<Double> {

    /**
     * @param fieldPanelKey the key of the panel
     * @param fieldKey the key of the group field
     * @param priority the place in the panel, lower first
     */
    public CurrencyGroupFieldDefinition( String fieldPanelKey, String fieldKey, int priority ) {
        super( fieldPanelKey, fieldKey, "fieldtype_currency", priority );
    }

    /**
     * @return the amount, null for an empty text; a decimal comma counts as point
     */
    @Override
    public Double convertFromString( String value ) {
        if( value == null || value.trim().isEmpty() ) {
            return null;
        }
        return Double.valueOf( value.trim().replace( ',', '.' ) );
    }
}
