// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.group.PermissionGroupFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.PermissionDescription;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The permissions of a group, as the keys of the granted permissions. The registered {@link PermissionPatcher}s of
 * the panel change what is shown and saved.
 */
public class PermissionGroupFieldDefinition extends GroupFieldDefinition<List<String>> {

    private final String fieldPanelKey;

    /**
     * @param fieldPanelKey the key of the panel
     * @param fieldType the kind of editor
     * @param priority the place in the panel, lower first
     */
    public PermissionGroupFieldDefinition( String fieldPanelKey, String fieldType, int priority ) {
        super( fieldPanelKey, "permissions", fieldType, priority );
        this.fieldPanelKey = fieldPanelKey;
    }

    private List<PermissionPatcher> patchers() {
        List<PermissionPatcher> result = new ArrayList<>();
        for( PermissionPatcher patcher : ServerPluginManager.getInstance().get( PermissionPatcher.class ) ) {
            if( fieldPanelKey.equals( patcher.getGroupKey() ) ) {
                result.add( patcher );
            }
        }
        return result;
    }

    /**
     * @return the keys of the granted permissions as JSON, after the patchers of the panel have seen all permissions
     *         and the granted ones
     */
    @Override
    public FieldValue getFieldValue( UserGroupInfo group ) {
        ArrayList<String> active = new ArrayList<>();
        ArrayList<PermissionDescription> available = new ArrayList<>();
        for( Permission permission : Permission.values() ) {
            available.add( new PermissionDescription( permission.getKey(), permission.getDisplayName() ) );
        }
        if( group != null ) {
            for( Permission permission : group.getPermissions() ) {
                active.add( permission.getKey() );
            }
        }
        for( PermissionPatcher patcher : patchers() ) {
            patcher.patchGetFields( available, active );
        }
        return new FieldValue( new Json().toJson( active ) );
    }

    @Override
    public String getLabel() {
        return null;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public List<String> convertFromString( String value ) {
        if( value == null || value.trim().isEmpty() ) {
            return new ArrayList<>();
        }
        return new Json().fromJson( value, List.class, String.class );
    }

    /**
     * Permission keys need no validation.
     */
    @Override
    public void validate( Object value ) {
    }

    /**
     * Grants the given permissions (after the patchers of the panel) to an existing group and takes the others away.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public void save( UserGroupInfo group, UserGroupUpdateData userGroupUpdateData, Object value ) {
        if( group == null || value == null ) {
            return;
        }
        ArrayList<String> keys = new ArrayList<>( (List<String>)value );
        for( PermissionPatcher patcher : patchers() ) {
            patcher.patchSaveFields( keys );
        }
        Set<Permission> wanted = new HashSet<>();
        keys.forEach( key -> wanted.add( Permission.valueOfExistingOrCreate( key ) ) );
        Set<Permission> toAdd = new HashSet<>( wanted );
        toAdd.removeAll( group.getPermissions() );
        Set<Permission> toRemove = new HashSet<>( group.getPermissions() );
        toRemove.removeAll( wanted );
        if( !toAdd.isEmpty() || !toRemove.isEmpty() ) {
            UserGroupManager.getInstance().updateGroupPermissions( group.getID(), toAdd, toRemove );
        }
    }
}
