// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.group.MembersGroupFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The members of a group of one type: the user IDs as text with the keys of their membership types.
 */
public class MembersGroupFieldDefinition extends GroupFieldDefinition<Map<String, List<String>>> {

    private final GroupType groupType;

    /**
     * @param fieldPanelKey the key of the panel
     * @param groupType the type of the groups
     * @param fieldType the kind of editor
     * @param priority the place in the panel, lower first
     */
    public MembersGroupFieldDefinition( String fieldPanelKey, GroupType groupType, String fieldType, int priority ) {
        super( fieldPanelKey, "members" + groupType.getName(), fieldType, priority );
        this.groupType = groupType;
    }

    private static Map<String, List<String>> membersOf( UserGroupInfo group ) {
        Map<String, List<String>> members = new HashMap<>();
        if( group != null ) {
            for( GUID memberID : group.getMemberIDs() ) {
                List<String> keys = new ArrayList<>();
                Set<MembershipType> types = group.getMembershipTypes( memberID );
                if( types != null ) {
                    types.forEach( type -> keys.add( type.getKey() ) );
                }
                members.put( memberID.toString(), keys );
            }
        }
        return members;
    }

    @Override
    public FieldValue getFieldValue( UserGroupInfo group ) {
        return new FieldValue( new Json().toJson( membersOf( group ) ) );
    }

    @Override
    public String getLabel() {
        return null;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public Map<String, List<String>> convertFromString( String value ) {
        if( value == null || value.trim().isEmpty() ) {
            return new HashMap<>();
        }
        return new Json().fromJson( value, Map.class, String.class, List.class );
    }

    /**
     * The membership types are checked when the members are updated.
     */
    @Override
    public void validate( Object value ) {
    }

    /**
     * Updates the members of an existing group to the given ones; the members of a new group are added after it is
     * created.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public void save( UserGroupInfo group, UserGroupUpdateData userGroupUpdateData, Object value ) {
        if( group == null || value == null ) {
            return;
        }
        Map<String, MembershipType> typesByKey = new HashMap<>();
        for( GroupTypeDef def : ServerPluginManager.getInstance().get( GroupTypeDef.class ) ) {
            if( def.getGroupType() == groupType ) {
                def.getMembershipTypes().forEach( type -> typesByKey.put( type.getKey(), type ) );
            }
        }
        Map<String, List<String>> newMembers = (Map<String, List<String>>)value;
        Map<String, List<String>> oldMembers = membersOf( group );
        Map<GUID, Set<MembershipType>> toAdd = new HashMap<>();
        Map<GUID, Set<MembershipType>> toRemove = new HashMap<>();
        for( Map.Entry<String, List<String>> entry : newMembers.entrySet() ) {
            List<String> oldKeys = oldMembers.get( entry.getKey() );
            if( oldKeys == null || !new HashSet<>( oldKeys ).equals( new HashSet<>( entry.getValue() ) ) ) {
                GUID id = GUID.valueOf( entry.getKey() );
                if( oldKeys != null ) {
                    toRemove.put( id, new HashSet<>() );
                }
                Set<MembershipType> types = new HashSet<>();
                entry.getValue().forEach( key -> {
                    if( typesByKey.containsKey( key ) ) {
                        types.add( typesByKey.get( key ) );
                    }
                } );
                toAdd.put( id, types );
            }
        }
        for( String oldID : oldMembers.keySet() ) {
            if( !newMembers.containsKey( oldID ) ) {
                toRemove.put( GUID.valueOf( oldID ), new HashSet<>() );
            }
        }
        if( !toAdd.isEmpty() || !toRemove.isEmpty() ) {
            UserGroupManager.getInstance().updateGroupMembers( group.getID(), toAdd, toRemove );
        }
    }
}
