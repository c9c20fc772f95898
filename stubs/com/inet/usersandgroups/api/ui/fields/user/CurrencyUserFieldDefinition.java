// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.user.CurrencyUserFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.user;

/**
 * An amount of money of a user account.
 */
public abstract class CurrencyUserFieldDefinition extends UserFieldDefinition<Double> {

    /**
     * @param fieldPanelKey the key of the panel
     * @param fieldKey the key of the user field
     * @param priority the place in the panel, lower first
     */
    public CurrencyUserFieldDefinition( String fieldPanelKey, String fieldKey, int priority ) {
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
