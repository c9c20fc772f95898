// Stand-in for the platform's com.inet.usersandgroups.api.ui.fields.user.MembershipsUserFieldDefinition, written from its callers in this tree.
package com.inet.usersandgroups.api.ui.fields.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * The memberships of a user account in the groups of one type: the group IDs with the keys of the membership types.
 */
public class MembershipsUserFieldDefinition extends UserFieldDefinition<Map<String, List<String>>> {

    private final GroupType groupType;

    private final String filterName;

    /**
     * @param fieldPanelKey the key of the panel
     * @param fieldKey the key of the field
     * @param groupType the type of the groups shown
     * @param filterName the name of the filter that lists the groups to choose from
     * @param priority the place in the panel, lower first
     */
    public MembershipsUserFieldDefinition( String fieldPanelKey, String fieldKey, GroupType groupType, String filterName, int priority ) {
        super( fieldPanelKey, fieldKey, "fieldtype_memberships", priority );
        this.groupType = groupType;
        this.filterName = filterName;
    }

    /**
     * @return the active groups of the type the account is a member of, by ID, with the keys of its membership types
     */
    @Override
    public FieldValue getFieldValue( UserAccount userAccount ) {
        Map<String, List<String>> memberships = new HashMap<>();
        if( userAccount != null ) {
            for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( userAccount.getID() ) ) {
                Set<MembershipType> types = group.getMembershipTypes( userAccount.getID() );
                if( group.getType() == groupType && types != null ) {
                    List<String> keys = new ArrayList<>();
                    types.forEach( type -> keys.add( type.getKey() ) );
                    memberships.put( group.getID().toString(), keys );
                }
            }
        }
        return new FieldValue( new Json().toJson( memberships ) );
    }

    /**
     * @return the display name of the group type
     */
    @Override
    public String getLabel() {
        for( GroupTypeDef def : ServerPluginManager.getInstance().get( GroupTypeDef.class ) ) {
            if( def.getGroupType() == groupType ) {
                return def.getDisplayName();
            }
        }
        return groupType.getName();
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public Map<String, List<String>> convertFromString( String value ) {
        if( value == null || value.trim().isEmpty() ) {
            return new HashMap<>();
        }
        return new Json().fromJson( value, Map.class, String.class, List.class );
    }

    @Override
    public String toString() {
        return super.toString() + " " + groupType + " " + filterName;
    }
}
