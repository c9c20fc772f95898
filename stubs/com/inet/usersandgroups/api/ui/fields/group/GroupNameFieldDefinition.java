// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.group.GroupNameFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The name of a group.
 */
public class GroupNameFieldDefinition extends GroupFieldDefinition<String> {

    /**
     * @param fieldPanelKey the key of the panel
     * @param priority the place in the panel, lower first
     */
    public GroupNameFieldDefinition( String fieldPanelKey, int priority ) {
        super( fieldPanelKey, "groupname", "fieldtype_text", priority );
    }

    @Override
    public FieldValue getFieldValue( UserGroupInfo group ) {
        return new FieldValue( group == null ? null : new Json().toJson( group.getName() ) );
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String convertFromString( String value ) {
        return value == null ? null : value.trim();
    }

    /**
     * @throws ClientMessageException if the name is empty
     */
    @Override
    public void validate( Object value ) throws ClientMessageException {
        if( value == null || value.toString().trim().isEmpty() ) {
            throw new ClientMessageException( "The name must not be empty." );
        }
    }

    /**
     * Renames an existing group; the name of a new group is given when it is created.
     */
    @Override
    public void save( UserGroupInfo group, UserGroupUpdateData userGroupUpdateData, Object value ) {
        if( group != null && value != null && !value.equals( group.getName() ) ) {
            UserGroupManager.getInstance().renameGroup( group.getID(), (String)value );
        }
    }
}
