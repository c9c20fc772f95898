// Stand-in for the platform's com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap, written from its callers in this tree.
package com.inet.usersandgroups.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.inet.usersandgroups.api.groups.GroupType;

/**
 * The group fields of each group type, built from the registered fields and associations.
 */
public class FieldAndGroupTypeAssociationMap {

    private final Map<String, List<UserGroupField<Object>>> fieldsByType = new HashMap<>();

    /**
     * @param associations the registered associations
     * @param groupFields the registered group fields; associated keys without a field are left out
     */
    public FieldAndGroupTypeAssociationMap( List<FieldAndGroupTypeAssociation> associations, List<UserGroupField<Object>> groupFields ) {
        Map<String, UserGroupField<Object>> byKey = new HashMap<>();
        for( UserGroupField<Object> field : groupFields ) {
            byKey.put( field.getKey(), field );
        }
        for( FieldAndGroupTypeAssociation association : associations ) {
            List<UserGroupField<Object>> fields = fieldsByType.computeIfAbsent( association.getGroupType().getName(), k -> new ArrayList<>() );
            for( String key : association.getFieldKeys() ) {
                UserGroupField<Object> field = byKey.get( key );
                if( field != null && !fields.contains( field ) ) {
                    fields.add( field );
                }
            }
        }
    }

    /**
     * @param groupType the group type
     * @return the group fields of this type, empty if none
     */
    public List<UserGroupField<Object>> getFieldsFor( GroupType groupType ) {
        List<UserGroupField<Object>> fields = fieldsByType.get( groupType.getName() );
        return fields == null ? Collections.emptyList() : Collections.unmodifiableList( fields );
    }
}
