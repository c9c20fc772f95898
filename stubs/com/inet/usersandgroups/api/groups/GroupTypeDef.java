// Stand-in for the platform's com.inet.usersandgroups.api.groups.GroupTypeDef, written from its callers in this tree.
package com.inet.usersandgroups.api.groups;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Defines a group type: its membership types and cardinality, what may be done with its groups, and how deep its
 * groups may be nested. Registered as an extension; subclasses give the display name and may change the defaults.
 */
public abstract class GroupTypeDef {

    /**
     * What the group manager refuses for groups of a type.
     */
    public enum GroupTypeRestrictions {
        /** groups of the type cannot be created (only predefined ones exist) */
        PreventCreation,
        /** groups of the type cannot be deactivated */
        PreventDeactivation,
        /** members of groups of the type cannot be added or removed */
        PreventMembershipEditing,
        /** groups of the type cannot be deleted */
        PreventRemoval,
        /** groups of the type cannot be renamed */
        PreventRenaming
    }

    private final int priority;

    private final GroupType groupType;

    private final Set<MembershipType> membershipTypes;

    private final MemberToTypeCardinality cardinality;

    private final Set<GroupTypeRestrictions> restrictions = EnumSet.noneOf( GroupTypeRestrictions.class );

    /**
     * A type whose members hold membership types.
     * @param priority the place of the type in lists, lower first
     * @param groupType the type
     * @param membershipTypes the membership types members may hold
     * @param cardinality how many of them a member holds
     */
    public GroupTypeDef( int priority, GroupType groupType, Set<MembershipType> membershipTypes, MemberToTypeCardinality cardinality ) {
        if( groupType == null ) {
            throw new IllegalArgumentException( "group type must not be null" );
        }
        this.priority = priority;
        this.groupType = groupType;
        this.membershipTypes = Collections.unmodifiableSet( new HashSet<>( membershipTypes ) );
        this.cardinality = cardinality;
    }

    /**
     * A type without membership types.
     * @param priority the place of the type in lists, lower first
     * @param groupType the type
     * @param restrictions what may not be done with groups of the type
     */
    public GroupTypeDef( int priority, GroupType groupType, GroupTypeRestrictions... restrictions ) {
        this( priority, groupType, Collections.emptySet(), MemberToTypeCardinality.Many );
        Collections.addAll( this.restrictions, restrictions );
    }

    /**
     * @return the type
     */
    public GroupType getGroupType() {
        return groupType;
    }

    /**
     * @return the name shown for the type; the type's name unless overridden
     */
    public String getDisplayName() {
        return groupType.getName();
    }

    /**
     * @return the membership types members may hold
     */
    public Set<MembershipType> getMembershipTypes() {
        return membershipTypes;
    }

    /**
     * @return how many membership types a member holds
     */
    public MemberToTypeCardinality getMemberToTypeCardinality() {
        return cardinality;
    }

    /**
     * @param restriction a restriction
     * @return true if groups of this type are under it
     */
    public boolean hasRestriction( GroupTypeRestrictions restriction ) {
        return restrictions.contains( restriction );
    }

    /**
     * @return the number of levels a tree of groups of this type may have; unlimited unless overridden
     */
    public int getMaxTreeLevel() {
        return Integer.MAX_VALUE;
    }

    /**
     * @return true if two active groups of this type may have the same name; false unless overridden
     */
    public boolean allowsNonUniqueNames() {
        return false;
    }

    /**
     * @return true if members of a parent group count as members of its child groups; false unless overridden
     */
    public boolean inheritsMembershipsFromParent() {
        return false;
    }

    @Override
    public String toString() {
        return groupType.getName() + " (" + priority + ")";
    }
}
