// Stand-in for the platform's com.inet.usersandgroups.api.groups.MutableUserGroupData, written from its callers in this tree.
package com.inet.usersandgroups.api.groups;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserGroupField;

/**
 * Values of group fields, by field. Only the fields put in are included; a field may be included with the value null.
 */
public class MutableUserGroupData {

    private final Map<UserGroupField<Object>, Object> values = new LinkedHashMap<>();

    /**
     * Creates empty data.
     */
    public MutableUserGroupData() {
    }

    /**
     * Creates data holding each of the given fields with the field's valid form of the given value (or its default).
     * @param groupID the group the values belong to
     * @param fields the fields to include
     * @param fieldValues the values by field; missing ones count as null
     * @return the data
     */
    public static MutableUserGroupData createAndFillWithValidValues( GUID groupID, List<UserGroupField<Object>> fields, Map<UserGroupField<Object>, Object> fieldValues ) {
        MutableUserGroupData data = new MutableUserGroupData();
        for( UserGroupField<Object> field : fields ) {
            data.values.put( field, field.getValidOrDefaultValue( fieldValues.get( field ), groupID ) );
        }
        return data;
    }

    /**
     * @param field a field
     * @return true if the field is included
     */
    public boolean containsField( UserGroupField<?> field ) {
        return values.containsKey( field );
    }

    /**
     * @param field a field
     * @param <VALUE> the value type of the field
     * @return the value, null if the field is not included
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> VALUE get( UserGroupField<VALUE> field ) {
        return (VALUE)values.get( field );
    }

    /**
     * Includes the field with the value.
     * @param field a field
     * @param value its value
     * @param <VALUE> the value type of the field
     */
    @SuppressWarnings( "unchecked" )
    public <VALUE> void put( UserGroupField<VALUE> field, VALUE value ) {
        if( field == null ) {
            throw new IllegalArgumentException( "field must not be null" );
        }
        values.put( (UserGroupField<Object>)field, value );
    }

    /**
     * Takes the field out, so it is no longer included.
     * @param field a field
     */
    public void remove( UserGroupField<?> field ) {
        values.remove( field );
    }

    /**
     * @return the included fields
     */
    public Set<UserGroupField<Object>> getIncludedFields() {
        return new LinkedHashSet<>( values.keySet() );
    }

    /**
     * @return a copy of this data
     */
    public MutableUserGroupData copy() {
        MutableUserGroupData copy = new MutableUserGroupData();
        copy.values.putAll( values );
        return copy;
    }

    /**
     * @param fields the fields to keep
     * @param includeMissingWithDefaultValue true to include each given field that is not included here with its
     *            default value
     * @return a copy holding only the given fields
     */
    @SuppressWarnings( "unchecked" )
    public MutableUserGroupData copyWithSpecifiedFieldsOnly( Collection<? extends UserGroupField<?>> fields, boolean includeMissingWithDefaultValue ) {
        MutableUserGroupData copy = new MutableUserGroupData();
        for( UserGroupField<?> field : fields ) {
            UserGroupField<Object> key = (UserGroupField<Object>)field;
            if( values.containsKey( key ) ) {
                copy.values.put( key, values.get( key ) );
            } else if( includeMissingWithDefaultValue ) {
                copy.values.put( key, key.getDefaultValue() );
            }
        }
        return copy;
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof MutableUserGroupData && values.equals( ((MutableUserGroupData)obj).values );
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
