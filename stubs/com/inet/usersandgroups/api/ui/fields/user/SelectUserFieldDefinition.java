// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A field of a user account whose value is chosen from options. Subclasses give the current option and the options.
 *
 * @param <T> the type of the value
 */
public abstract class SelectUserFieldDefinition<T> extends UserFieldDefinition<T> {

    /**
     * @param fieldPanelKey the key of the panel
     * @param fieldKey the key of the user field
     * @param priority the place in the panel, lower first
     */
    public SelectUserFieldDefinition( String fieldPanelKey, String fieldKey, int priority ) {
        super( fieldPanelKey, fieldKey, "fieldtype_select", priority );
    }

    /**
     * @param userAccount the account, null for a new account
     * @return the current option
     */
    public abstract SelectOption getValue( UserAccount userAccount );

    /**
     * @param userAccount the account, null for a new account
     * @param searchTerm text the options must contain, may be empty
     * @param currentSize the number of options the caller has already
     * @param chunkSize the most options to return
     * @return the next chunk of options
     */
    public abstract SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int currentSize, int chunkSize );

    /**
     * @return the current option, with whether custom and multiple values are allowed
     */
    @Override
    public SelectFieldValue getFieldValue( UserAccount userAccount ) {
        return new SelectFieldValue( getValue( userAccount ), allowsCustomValue(), allowsMultipleValues() );
    }

    /**
     * @return true if a value that is no option may be entered; false unless overridden
     */
    public boolean allowsCustomValue() {
        return false;
    }

    /**
     * @return true if several values may be chosen; false unless overridden
     */
    public boolean allowsMultipleValues() {
        return false;
    }
}
