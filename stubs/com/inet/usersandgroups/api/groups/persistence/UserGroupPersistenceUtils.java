// Stand-in for the platform's com.inet.usersandgroups.api.groups.persistence.UserGroupPersistenceUtils, written from its callers in this tree.
package com.inet.usersandgroups.api.groups.persistence;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

/**
 * Conversions between the stored form of groups (JSON texts, keys) and their objects, for persistences.
 */
public class UserGroupPersistenceUtils {

    private UserGroupPersistenceUtils() {
    }

    /**
     * @param permissionKeys keys of permissions
     * @return the permissions
     */
    public static Set<Permission> convertKeysToPermissions( Set<String> permissionKeys ) {
        Set<Permission> permissions = new HashSet<>();
        if( permissionKeys != null ) {
            for( String key : permissionKeys ) {
                permissions.add( Permission.valueOfExistingOrCreate( key ) );
            }
        }
        return permissions;
    }

    /**
     * Reads the stored JSON value of each field; a field without stored value gets its default value.
     * @param groupID the group
     * @param fields the fields the group holds
     * @param jsonValues the stored JSON values by field key
     * @return the field values
     */
    public static MutableUserGroupData convertToMutableUserGroupData( GUID groupID, List<UserGroupField<Object>> fields, Map<String, String> jsonValues ) {
        MutableUserGroupData data = new MutableUserGroupData();
        for( UserGroupField<Object> field : fields ) {
            String json = jsonValues == null ? null : jsonValues.get( field.getKey() );
            Object value = json == null ? null : new Json().fromJson( json, valueTypeOf( field ) );
            data.put( field, field.getValidOrDefaultValue( value, groupID ) );
        }
        return data;
    }

    /**
     * The value type of a field: the type argument its class gives to its generic superclass.
     */
    private static Type valueTypeOf( UserGroupField<?> field ) {
        for( Class<?> cls = field.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass() ) {
            Type superType = cls.getGenericSuperclass();
            if( superType instanceof ParameterizedType ) {
                Type arg = ((ParameterizedType)superType).getActualTypeArguments()[0];
                if( !(arg instanceof java.lang.reflect.TypeVariable) ) {
                    return arg;
                }
            }
        }
        return Object.class;
    }

    /**
     * @param groupID the group
     * @param groupTypeDef the type of the group
     * @param membersMap the keys of the membership types by member ID
     * @return the members
     * @throws IllegalArgumentException if a key is no membership type of the group type, or a member holds more
     *             types than the cardinality allows
     */
    public static UserGroupMembership convertToUserGroupMembershipOrThrowIfInvalid( GUID groupID, GroupTypeDef groupTypeDef, Map<GUID, Set<String>> membersMap ) {
        Map<String, MembershipType> typesByKey = new HashMap<>();
        groupTypeDef.getMembershipTypes().forEach( type -> typesByKey.put( type.getKey(), type ) );
        Map<GUID, Set<MembershipType>> members = new HashMap<>();
        for( Map.Entry<GUID, Set<String>> entry : membersMap.entrySet() ) {
            Set<MembershipType> types = new HashSet<>();
            for( String key : entry.getValue() ) {
                MembershipType type = typesByKey.get( key );
                if( type == null ) {
                    throw new IllegalArgumentException( String.format( "member %s of group %s has the unknown membership type \"%s\"", entry.getKey(), groupID, key ) );
                }
                types.add( type );
            }
            if( groupTypeDef.getMemberToTypeCardinality() == MemberToTypeCardinality.One && types.size() > 1 ) {
                throw new IllegalArgumentException( String.format( "member %s of group %s has more than one membership type", entry.getKey(), groupID ) );
            }
            members.put( entry.getKey(), types );
        }
        return new UserGroupMembership( members, groupTypeDef.getMemberToTypeCardinality() );
    }

    /**
     * @param oldValues stored values by key
     * @param newValues new values by key
     * @return true if a key of the new values has another value than stored
     */
    public static boolean hasDifferencesBetweenValues( Map<String, String> oldValues, Map<String, String> newValues ) {
        for( Map.Entry<String, String> entry : newValues.entrySet() ) {
            if( !oldValues.containsKey( entry.getKey() ) || !Objects.equals( oldValues.get( entry.getKey() ), entry.getValue() ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes, then adds members and membership types in the given map of membership type keys by member ID.
     * @param groupID the group
     * @param membersMap the keys of the membership types by member ID; changed in place
     * @param membersToAdd users with the membership types they get
     * @param membersToRemove users with the membership types they lose; an empty set (or null) removes the user
     * @param cardinality how many membership types a member holds
     * @throws IllegalArgumentException if a user to add does not get exactly one type where the cardinality is One
     */
    public static void updateMembersMapAndThrowIfInvalid( GUID groupID, Map<GUID, Set<String>> membersMap, Map<GUID, Set<MembershipType>> membersToAdd,
                                                          Map<GUID, Set<MembershipType>> membersToRemove, MemberToTypeCardinality cardinality ) {
        if( membersToRemove != null ) {
            for( Map.Entry<GUID, Set<MembershipType>> entry : membersToRemove.entrySet() ) {
                Set<String> types = membersMap.get( entry.getKey() );
                if( types == null ) {
                    continue;
                }
                if( entry.getValue() == null || entry.getValue().isEmpty() ) {
                    membersMap.remove( entry.getKey() );
                    continue;
                }
                entry.getValue().forEach( type -> types.remove( type.getKey() ) );
                if( types.isEmpty() && cardinality == MemberToTypeCardinality.One ) {
                    membersMap.remove( entry.getKey() );
                }
            }
        }
        if( membersToAdd != null ) {
            for( Map.Entry<GUID, Set<MembershipType>> entry : membersToAdd.entrySet() ) {
                Set<MembershipType> types = entry.getValue() == null ? new HashSet<>() : entry.getValue();
                if( cardinality == MemberToTypeCardinality.One ) {
                    if( types.size() != 1 ) {
                        throw new IllegalArgumentException( String.format( "member %s of group %s must get exactly one membership type", entry.getKey(), groupID ) );
                    }
                    membersMap.put( entry.getKey(), new HashSet<>() );
                }
                Set<String> keys = membersMap.computeIfAbsent( entry.getKey(), id -> new HashSet<>() );
                types.forEach( type -> keys.add( type.getKey() ) );
            }
        }
    }
}
