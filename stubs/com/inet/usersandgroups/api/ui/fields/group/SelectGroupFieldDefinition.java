// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.SelectFieldValue;
import com.inet.usersandgroups.api.ui.fields.SelectOption;
import com.inet.usersandgroups.api.ui.fields.SelectOptionResult;

/**
 * A field of a group whose value is chosen from options. Subclasses give the current option and the options.
 *
 * @param <T> the type of the value
 */
public abstract class SelectGroupFieldDefinition<T> extends GroupFieldDefinition<T> {

    /**
     * @param fieldPanelKey the key of the panel
     * @param fieldKey the key of the field
     * @param priority the place in the panel, lower first
     */
    public SelectGroupFieldDefinition( String fieldPanelKey, String fieldKey, int priority ) {
        super( fieldPanelKey, fieldKey, "fieldtype_select", priority );
    }

    /**
     * @param group the group, null for a new group
     * @return the current option
     */
    public abstract SelectOption getValue( UserGroupInfo group );

    /**
     * @param group the group, null for a new group
     * @param searchTerm text the options must contain, may be empty
     * @param currentSize the number of options the caller has already
     * @param chunkSize the most options to return
     * @return the next chunk of options
     */
    public abstract SelectOptionResult getOptions( UserGroupInfo group, String searchTerm, int currentSize, int chunkSize );

    /**
     * @return the current option
     */
    @Override
    public SelectFieldValue getFieldValue( UserGroupInfo group ) {
        return new SelectFieldValue( getValue( group ), false, false );
    }
}
