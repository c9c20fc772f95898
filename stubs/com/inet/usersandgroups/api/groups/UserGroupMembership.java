// Stand-in for the platform's com.inet.usersandgroups.api.groups.UserGroupMembership, written from its callers in this tree.
package com.inet.usersandgroups.api.groups;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;

/**
 * The members of a group, each with the membership types it holds.
 */
public class UserGroupMembership {

    private final Map<GUID, Set<MembershipType>> members = new HashMap<>();

    private final MemberToTypeCardinality cardinality;

    /**
     * Members without membership types.
     * @param memberIDs the IDs of the members
     */
    public UserGroupMembership( Set<GUID> memberIDs ) {
        for( GUID id : memberIDs ) {
            members.put( id, Collections.emptySet() );
        }
        this.cardinality = MemberToTypeCardinality.Many;
    }

    /**
     * Members with membership types.
     * @param members the membership types by member ID
     * @param cardinality how many membership types a member holds
     */
    public UserGroupMembership( Map<GUID, Set<MembershipType>> members, MemberToTypeCardinality cardinality ) {
        for( Map.Entry<GUID, Set<MembershipType>> entry : members.entrySet() ) {
            this.members.put( entry.getKey(), Collections.unmodifiableSet( new HashSet<>( entry.getValue() ) ) );
        }
        this.cardinality = cardinality;
    }

    /**
     * @return the IDs of all members
     */
    public Set<GUID> getMemberIDs() {
        return new HashSet<>( members.keySet() );
    }

    /**
     * @param membershipType a membership type
     * @return the IDs of the members that hold it
     */
    public Set<GUID> getMemberIDs( MembershipType membershipType ) {
        Set<GUID> result = new HashSet<>();
        members.forEach( ( id, types ) -> {
            if( types.contains( membershipType ) ) {
                result.add( id );
            }
        } );
        return result;
    }

    /**
     * @param memberID a user account ID
     * @return true if it is a member
     */
    public boolean contains( GUID memberID ) {
        return members.containsKey( memberID );
    }

    /**
     * @return true if there are no members
     */
    public boolean isEmpty() {
        return members.isEmpty();
    }

    /**
     * @param memberID a user account ID
     * @return the membership types it holds, null if it is no member
     */
    public Set<MembershipType> getMembershipTypes( GUID memberID ) {
        return members.get( memberID );
    }

    /**
     * @return the membership types any member holds
     */
    public Set<MembershipType> getAllMembershipTypes() {
        Set<MembershipType> result = new HashSet<>();
        members.values().forEach( result::addAll );
        return result;
    }

    /**
     * @return how many membership types a member holds
     */
    public MemberToTypeCardinality getMemberToTypeCardinality() {
        return cardinality;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof UserGroupMembership && members.equals( ((UserGroupMembership)obj).members );
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }
}
